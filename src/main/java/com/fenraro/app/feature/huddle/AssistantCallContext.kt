package com.fenraro.app.feature.huddle

/**
 * The call details needed to ask for the assistant to join: the channel,
 * its display label, the optional session and workspace ids, and the
 * user's name.
 */
data class AssistantCallContext(
    /** The call's channel id. */
    val channelId: String,
    /** The display label shown for the call's channel. */
    val channelLabel: String,
    val sessionId: String?,
    val workspaceId: String?,
    val userName: String,
)
