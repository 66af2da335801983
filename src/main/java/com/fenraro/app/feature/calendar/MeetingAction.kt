package com.fenraro.app.feature.calendar

/**
 * Sealed, so a when over a meeting action covers exactly OpenChannel and External.
 */
sealed interface MeetingAction {
    /** Opens a channel for the meeting. */
    data class OpenChannel(
        val workspaceId: String,
        val channelId: String,
        val name: String,
        val withVideo: Boolean,
        val isPrivate: Boolean = false,
        val isDM: Boolean = false,
    ) : MeetingAction

    /** An external meeting URL. */
    data class External(val url: String) : MeetingAction
}
