/*
 * Private helpers for the chat screen: one-line accessors that read or write Compose MutableState
 * holders, account-scope lookups, artifact-link routing and a socket-event effect. A clicked
 * ArtifactTarget goes through ArtifactRouting.route, and the result either navigates to a channel,
 * opens a board or stores notice text in a MutableState<String>. attachChatEvents connects the
 * view model to the socket's event stream for as long as the effect stays active.
 */
package com.fenraro.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.chat.agent.AgentSheet
import com.fenraro.app.feature.chat.agent.SandboxPreview
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.text.ArtifactTarget
import com.fenraro.app.feature.sidebar.ConversationRef

/**
 * Each of the three account-scope helpers makes the same container.accountScope(user.id) call, so
 * for one user they differ only in their call site.
 */
private fun accountScopeHeader(container: AppContainer, user: User): String = container.accountScope(user.id)

private fun accountScopeList(container: AppContainer, user: User): String = container.accountScope(user.id)

private fun readText5(state: MutableState<String>): String = state.value

/** Routes a clicked artifact link: opens its channel, opens its board, or shows a notice. */
private fun onArtifactTargetClicked(
    workspace: Workspace,
    directory: ChatDirectory,
    onBoardOpen: (String) -> Unit,
    model: ChatViewModel,
    onConversation: (ConversationRef) -> Unit,
    state: MutableState<String>,
    target: ArtifactTarget
) {
    // Only Task targets produce link state; for any other target, task and linkState are null, and
    // route receives null.
    val task = target as? ArtifactTarget.Task
    val linkState = task?.let { model.taskLinks.state(task.taskId) }
    // Guest status is an exact string match, so a role such as "Guest" is not treated as a guest.
    val route = ArtifactRouting.route(target, linkState, workspace.myRole == "guest")
    when (route) {
        is ArtifactRoute.Channel -> {
            // If the channel id is not in the directory, the click is dropped with no navigation
            // and no notice.
            val channel = directory.channels.firstOrNull { it.id == route.channelId } ?: return
            onConversation(ConversationRef(channel.id, channel.name, false, channel.type == "private"))
        }
        is ArtifactRoute.Board -> {
            // openBoard returns null when there is nothing to report, so the notice state changes
            // only for a non-null message.
            val message = ArtifactRouting.openBoard(route.link, onBoardOpen)
            if (message != null) setArtifactMessage(state, message)
        }
        is ArtifactRoute.Notice -> setArtifactMessage(state, route.text)
    }
}

private fun accountScopeMenu(container: AppContainer, user: User): String = container.accountScope(user.id)

private fun readMessage17(state: MutableState<Message?>): Message? = state.value

private fun readMessage20(state: MutableState<Message?>): Message? = state.value

private fun readMessage23(state: MutableState<Message?>): Message? = state.value

private fun readMessage26(state: MutableState<Message?>): Message? = state.value

private fun readMessage29(state: MutableState<Message?>): Message? = state.value

private fun readFlag32(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage35(state: MutableState<Message?>): Message? = state.value

private fun readFlag38(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag39(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The pair holds the images to show and an Int index into that list.
 */
private fun readViewer41(state: MutableState<Pair<List<ViewerImage>, Int>?>): Pair<List<ViewerImage>, Int>? =
    state.value

private fun readSandbox44(state: MutableState<SandboxPreview?>): SandboxPreview? = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAgentSheet56(state: MutableState<AgentSheet?>): AgentSheet? = state.value

private fun readFlag59(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag60(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Feed the socket's events into the chat view model. */
private fun DisposableEffectScope.attachChatEvents(model: ChatViewModel, container: AppContainer): DisposableEffectResult {
    // Events start flowing into the model as soon as the effect runs; onDispose calls detach when
    // the effect leaves composition or restarts, so an attach is never left without its matching
    // detach.
    model.attach(container.socket.events)
    return onDispose { model.detach() }
}
