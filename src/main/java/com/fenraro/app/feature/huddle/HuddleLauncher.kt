package com.fenraro.app.feature.huddle

import com.fenraro.app.app.AppContainer

object HuddleLauncher {
    fun start(
        container: AppContainer,
        channelId: String,
        channelLabel: String,
        isDirect: Boolean,
        video: Boolean,
        workspaceId: String?,
    ) {
        // Only forwards the request; nothing here checks whether a huddle is already running.
        container.huddles.requestJoin(
            channelId,
            channelLabel,
            isDirect,
            video,
            workspaceId,
        )
    }

    /** Whether this channel has an active huddle. */
    fun isActive(container: AppContainer, channelId: String): Boolean {
        // Reads a one-time state snapshot, so the result does not update when the state changes.
        val state = container.huddles.state.value
        return state.hasActiveHuddle(channelId)
    }

    /** Specifically: is the user currently connected to a call in this channel. */
    fun isInCall(container: AppContainer, channelId: String): Boolean {
        // Both checks are needed: inCall alone could refer to a call in another channel.
        val state = container.huddles.state.value
        return state.channelId == channelId && state.inCall
    }
}
