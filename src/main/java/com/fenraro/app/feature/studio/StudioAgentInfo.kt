package com.fenraro.app.feature.studio

/**
 * The resolved studio coding agent: its workspace bot, bot user and bot app ids, the DM channel it
 * talks in, and its display name.
 */
data class StudioAgentInfo(
    val workspaceBotId: String,
    val botUserId: String,
    val botAppId: String,
    val dmChannelId: String,
    val name: String,
)
