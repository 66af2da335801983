package com.fenraro.app.feature.huddle

/**
 * Default id "" means two requests left on the default share one id, so a prompt recorded under ""
 * makes either one wait.
 */
data class JoinRequest(
    val channelId: String,
    val channelLabel: String,
    val isDirect: Boolean?,
    val withVideo: Boolean,
    val workspaceId: String?,
    /** Identifies this request's pending permission prompt; compared in [JoinPermissionFlow.onPending]. */
    val id: String = "",
)
