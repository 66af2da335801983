/*
 * Gives screens entry points to the app-wide huddle manager and builds that manager.
 * HuddleLauncher forwards join requests and reads one snapshot of the manager's state on each
 * call. createHuddleManager wires the manager to the container's API client, socket, session and
 * server config, then starts it and resets it on each later change of signed-in user.
 */
package com.fenraro.app.feature.huddle

import android.content.Context
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

object HuddleLauncher {
    fun start(
        container: AppContainer,
        channelId: String,
        channelLabel: String,
        isDirect: Boolean,
        video: Boolean,
        workspaceId: String?,
    ) {
        // Passes every argument through unchanged, including a null workspaceId.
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
        // Reads the state once, so the result does not follow later changes.
        val state = container.huddles.state.value
        return state.hasActiveHuddle(channelId)
    }

    /** Specifically: is the user currently connected to a call in this channel. */
    fun isInCall(container: AppContainer, channelId: String): Boolean {
        val state = container.huddles.state.value
        // Returns false while the user is in a call on another channel, even if this channel's
        // huddle is active.
        return state.channelId == channelId && state.inCall
    }
}

internal fun createHuddleManager(
    context: Context,
    container: AppContainer,
    roomFactory: () -> CallRoom = { LiveKitCallRoom(context.applicationContext) },
): HuddleManager {
    val appContext = context.applicationContext
    // SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // currentUser and apiBaseUrl are lambdas, read on each use, so they follow later sign-ins and
    // server changes.
    return HuddleManager(
        api = container.apiClient,
        realtime = container.socket,
        roomFactory = roomFactory,
        currentUser = {
            (container.authRepository.state.value as? SessionState.LoggedIn)?.user
        },
        scope = scope,
        callService = AndroidCallService(appContext),
        apiBaseUrl = { container.serverConfig.apiBaseUrl },
    ).apply {
        start()
        // Reset the call state whenever the signed-in user changes.
        scope.launch {
            // A signed-out session maps to null. drop(1) skips the id present at launch, and
            // distinctUntilChanged skips repeats, so each sign-in, sign-out or user switch resets
            // once.
            container.authRepository.state
                .map { (it as? SessionState.LoggedIn)?.user?.id }
                .distinctUntilChanged()
                .drop(1)
                .collect { reset() }
        }
    }
}
