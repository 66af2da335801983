package com.fenraro.app.feature.huddle

/**
 * Metadata for the currently-active huddle.
 */
data class ActiveHuddleInfo(
    val channelId: String,
    val roomName: String,
    val callerName: String,
    val channelLabel: String,
    val withVideo: Boolean,
    val startedAtMillis: Long,
    val workspaceId: String? = null,
    /** Whether the huddle's caller was verified. Defaults to true
     *  when the field is not supplied. */
    val verified: Boolean = true,
    /** Whether this is a direct-message huddle; null when unknown. */
    val isDirect: Boolean? = null,
)
