package com.fenraro.app.feature.huddle

import android.content.Context
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.text.sanitizeDisplayLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * Channels are searched before DMs, so an id present in both resolves to the channel; null when
 * neither matches.
 */
fun localCallTarget(
    channelId: String,
    channels: List<Channel>,
    dms: List<DMChannel>,
    currentUserId: String?,
): LocalCallTarget? = channels.find { it.id == channelId }
    ?.let { LocalCallTarget(CallLabels.forChannel(it.name), isDm = false) }
    ?: dms.find { it.id == channelId }?.let { dmCallTarget(it, currentUserId) }

internal fun dmCallTarget(
    dm: DMChannel,
    currentUserId: String?,
): LocalCallTarget {
    val group = dm.isGroup(currentUserId)
    // A title that sanitizes to empty falls back to the generic DM or group label, so the call
    // never shows a blank name.
    val title = dm.title(currentUserId).sanitizeDisplayLabel().ifEmpty { CallLabels.forDm(group) }
    return LocalCallTarget(title, isDm = true, isGroupDm = group)
}

internal fun localCallLabel(
    channelId: String,
    channels: List<Channel>,
    dms: List<DMChannel>,
    currentUserId: String?,
): String? = localCallTarget(channelId, channels, dms, currentUserId)?.title

internal fun createHuddleManager(
    context: Context,
    container: AppContainer,
): HuddleManager {
    val appContext = context.applicationContext
    // SupervisorJob keeps one failed child, such as the auth watcher, from cancelling the
    // manager's other work on this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    return HuddleManager(
        api = container.apiClient,
        socket = container.socket,
        roomFactory = { LiveKitCallRoom(appContext) },
        currentUser = {
            (container.authRepository.state.value as? SessionState.LoggedIn)?.user
        },
        scope = scope,
        service = AndroidCallService(appContext),
        apiBase = { container.serverConfig.apiBaseUrl },
    ).apply {
        // start() runs before the auth watcher is launched.
        start()
        // Reset the call state whenever the signed-in user changes.
        scope.launch {
            container.authRepository.state
                .map { (it as? SessionState.LoggedIn)?.user?.id }
                .distinctUntilChanged()
                .drop(1)
                .collect { reset() }
        }
    }
}
