/*
 * Builds the chat body, with a connection banner above the message list, and resends pending
 * messages whenever the device comes back online. Below it sit the overflow-menu action handlers.
 * Each handler either calls the chat view model or copies the chosen message from the overflow
 * target into a specific action target, then sets the overflow target to null. The caller owns
 * these MutableState holders, and the helpers at the end just read or write their values. Reading
 * a State's value during composition subscribes that composable to later changes.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.realtime.ConnectionState
import com.fenraro.app.feature.chat.agent.AgentSheet
import com.fenraro.app.feature.chat.agent.SandboxPreview
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.chat.text.TaskLinkState
import com.fenraro.app.feature.later.LaterViewModel
import com.fenraro.app.feature.sidebar.ConversationRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat screen content area, the message action handlers, and small helpers that read
// or set the screen's state.

// The conversation body: connection banner and message list.
// ==========================================================================

@Composable
private fun ChatContentArea(
    container: AppContainer,
    model: ChatViewModel,
    ref: ConversationRef,
    user: User,
    context: MessageMarkdown.Context,
    handlers: MessageRowHandlers,
    state: State<ChatState>,
    padding: PaddingValues,
) {
    // The connection state comes from the shared socket on the container, collected with lifecycle
    // awareness so collection pauses when the screen is stopped.
    val isOnline = rememberIsOnline()
    val connection = currentConnection(container.socket.state.collectAsStateWithLifecycle())
    // Keyed on isOnline, so the effect restarts on each change. Resending runs on the first
    // composition if already online, and on every switch from offline back to online.
    LaunchedEffect(isOnline) {
        if (isOnline) model.resendPending(ref.id)
    }
    // These are all pending deliveries across channels; the next step narrows them to this
    // conversation.
    val pendingItems = currentPendingSends(model.delivery.items.collectAsStateWithLifecycle())
    // Pending sends for this channel, leaving out thread replies.
    val pendingForRef = remember(pendingItems, ref.id) {
        // For ref.id "c1", an item with channelId "c1" and parentId null is kept, while a thread
        // reply with parentId "m9" is dropped. Because of remember, the filter reruns only when
        // the list or ref.id changes.
        pendingItems.filter { it.channelId == ref.id && it.parentId == null }
    }
    Column(
        modifier = Modifier.padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Column has no spacing, so the banner sits directly above the list.
        ConnectionBanner(isOnline = isOnline, connection = connection)
        // Each remember(model) keeps the same function reference across recompositions while the
        // model is unchanged. Modifier.weight(1f) gives the list all the height the banner leaves.
        // A blank display name, including one of only spaces, shows as "You".
        MessageList(
            state = chatStateOf(state),
            pending = pendingForRef,
            selfId = user.id,
            selfName = user.displayName.ifBlank { "You" },
            onReplyOpen = remember(model) { model::replyOpen },
            onReplyClose = remember(model) { model::replyClose },
            context = context,
            handlers = handlers,
            onTaskReferenceTap = remember(model) { model::taskReferenceTap },
            onUploadRetry = remember(model) { model::uploadRetry },
            modifier = Modifier.weight(1f),
            onReactionTap = remember(model) { model::toggleReactionAsync },
            onEarlier = remember(model) { model::loadEarlierAsync },
            onJumpToLatest = remember(model) { model::jumpToLatestAsync },
        )
    }
}
// ==========================================================================
// Message action handlers.

private fun reactToMessage(
    model: ChatViewModel,
    message: Message,
    overflowTarget: MutableState<Message?>,
    emoji: String,
) {
    // Passing the same emoji twice toggles the reaction back off. The overflow menu closes either
    // way.
    model.toggleReactionAsync(message.id, emoji)
    setOverflowTarget(overflowTarget, null)
}
private fun setReactionTargetAndClear(
    targetState: MutableState<Message?>,
    message: Message,
    overflowTarget: MutableState<Message?>,
) {
    // The message moves from the overflow target to the reaction target. The same pattern repeats
    // below for the reply, forward, edit and delete targets.
    setReactionTarget(targetState, message)
    setOverflowTarget(overflowTarget, null)
}
private fun setReplyTargetAndClear(targetState: MutableState<Message?>, message: Message, overflowTarget: MutableState<Message?>) {
    setReplyTarget(targetState, message)
    setOverflowTarget(overflowTarget, null)
}
private fun setForwardTargetAndClear(targetState: MutableState<Message?>, message: Message, overflowTarget: MutableState<Message?>) {
    setForwardTarget(targetState, message)
    setOverflowTarget(overflowTarget, null)
}
private fun togglePinAndClear(
    model: ChatViewModel,
    message: Message,
    state: State<ChatState>,
    overflowTarget: MutableState<Message?>,
) {
    // The pin flag is the inverse of current membership. If pinnedIds holds "m1", then
    // setPinnedAsync("m1", false) is sent; otherwise true is sent. The check reads the ChatState
    // snapshot at tap time.
    model.setPinnedAsync(message.id, !chatStateOf(state).pinnedIds.contains(message.id))
    setOverflowTarget(overflowTarget, null)
}
private fun setEditTargetAndClear(targetState: MutableState<Message?>, message: Message, overflowTarget: MutableState<Message?>) {
    setEditTarget(targetState, message)
    setOverflowTarget(overflowTarget, null)
}
private fun setDeleteTargetAndClear(targetState: MutableState<Message?>, message: Message, overflowTarget: MutableState<Message?>) {
    setDeleteTarget(targetState, message)
    setOverflowTarget(overflowTarget, null)
}
private fun remindMessage(
    scope: CoroutineScope,
    overflowTarget: MutableState<Message?>,
    snackbarHost: SnackbarHostState,
    model: LaterViewModel,
    message: Message,
) {
    // The menu closes right away; the reminder runs in a coroutine on the given scope, so the
    // handler returns before it finishes and shows any snackbar.
    setOverflowTarget(overflowTarget, null)
    scope.launch {
        messageReminder(
            message = message,
            snackbarHost = snackbarHost,
            model = model,
        )
    }
}
private fun reactFromPicker(
    model: ChatViewModel,
    message: Message,
    reactionTarget: MutableState<Message?>,
    emoji: String,
) {
    // This path starts from the reaction picker, so it clears the reaction target instead of the
    // overflow target.
    model.toggleReactionAsync(message.id, emoji)
    setReactionTarget(reactionTarget, null)
}
private fun deleteMessage(
    model: ChatViewModel,
    message: Message,
    deleteTarget: MutableState<Message?>,
) {
    // The delete target is cleared as soon as the request is issued, without waiting for the async
    // delete to finish.
    model.deleteMessageAsync(message.id)
    setDeleteTarget(deleteTarget, null)
}
private fun forwardTo(
    model: ChatViewModel,
    message: Message,
    forwardTarget: MutableState<Message?>,
    channelId: String,
    note: String,
) {
    // The note is passed to the view model along with the target channel, and the forward target
    // is cleared right after.
    model.forwardMessageAsync(message.id, channelId, note)
    setForwardTarget(forwardTarget, null)
}
private fun openPinnedEntry(
    model: ChatViewModel,
    pinsVisible: MutableState<Boolean>,
    replyTarget: MutableState<Message?>,
    entry: PinnedEntry,
) {
    // The pins list is hidden before either navigation path runs.
    setPinsVisible(pinsVisible, false)
    val parent = entry.parentMessage
    // A pinned entry with a parent message opens that parent's reply thread. An entry without a
    // parent makes the main list jump to the pinned message.
    if (parent != null) {
        setReplyTarget(replyTarget, parent)
    } else {
        model.jumpToAsync(entry.message.id)
    }
}
private fun refreshAgentSheet(model: ChatViewModel, agentSheet: MutableState<AgentSheet?>) {
    // The agent sheet closes before the model refresh is requested.
    setAgentSheet(agentSheet, null)
    model.refresh()
}
// Conversation title and screen state accessors.
// ==========================================================================

private fun connectionValue(connectionState: State<ConnectionState>): ConnectionState {
    // This reads the same value as currentConnection below.
    return connectionState.value
}
private fun presenceMap(presenceState: State<Map<String, Set<String>>>): Map<String, Set<String>> {
    return presenceState.value
}
private fun currentConnection(connectionState: State<ConnectionState>): ConnectionState {
    return connectionState.value
}
private fun currentPendingSends(pendingState: State<List<PendingSend>>): List<PendingSend> {
    return pendingState.value
}
/**
 * Writing the value recomposes any readers of the draft.
 */
private fun setDraft(draftState: MutableState<String>, value: String) {
    draftState.value = value
}
private fun taskLinkStates(taskStates: State<Map<String, TaskLinkState>>): Map<String, TaskLinkState> {
    return taskStates.value
}
/**
 * Reading through this helper inside composition subscribes the caller to ChatState changes.
 */
private fun chatStateOf(state: State<ChatState>): ChatState {
    return state.value
}
/**
 * Passing null clears the target. Each setter below does the same plain write to its own holder.
 */
private fun setOverflowTarget(targetState: MutableState<Message?>, value: Message?) {
    targetState.value = value
}
private fun setReactionTarget(targetState: MutableState<Message?>, value: Message?) {
    targetState.value = value
}
private fun setDeleteTarget(targetState: MutableState<Message?>, value: Message?) {
    targetState.value = value
}
private fun setForwardTarget(targetState: MutableState<Message?>, value: Message?) {
    targetState.value = value
}
private fun setEditTarget(targetState: MutableState<Message?>, value: Message?) {
    targetState.value = value
}
private fun setReplyTarget(targetState: MutableState<Message?>, value: Message?) {
    targetState.value = value
}
private fun setViewerImages(
    viewerState: MutableState<Pair<List<ViewerImage>, Int>>,
    value: Pair<List<ViewerImage>, Int>,
) {
    // The list and the Int are replaced together as one Pair value.
    viewerState.value = value
}
private fun setSandboxPreview(targetState: MutableState<SandboxPreview?>, value: SandboxPreview?) {
    targetState.value = value
}
private fun setAgentSheet(sheetState: MutableState<AgentSheet?>, value: AgentSheet?) {
    sheetState.value = value
}
/**
 * Both strings are read at once from a single State.
 */
private fun currentPair(pairState: State<Pair<String, String>>): Pair<String, String> {
    return pairState.value
}
