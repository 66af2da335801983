/*
 * Renders the conversation's message list and its rows from ChatState and the outbox's pending
 * sends. MessageList keeps one lazy list state and drives effects from it: paging when the top is
 * reached, reporting the reading anchor as the view scrolls, consuming a scroll target once it can
 * be found, and keeping the view at the bottom as items arrive. MessageRow draws a stored message
 * with its decrypted text, widgets, attachments, agent cards, thread link and reactions, calling
 * back through MessageRowHandlers. PendingRow draws an outbox item with its status and retry
 * controls.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.media.LinkPreviewCards
import com.fenraro.app.feature.chat.media.MessageAttachments
import com.fenraro.app.feature.chat.agent.ActionConfirmationCard
import com.fenraro.app.feature.chat.agent.SandboxPreviewChip
import com.fenraro.app.feature.chat.agent.getActionMetadata
import com.fenraro.app.feature.chat.agent.sandboxPreview
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.chat.text.RichMessageText
import com.fenraro.app.feature.widgets.ChatWidgetView
import com.fenraro.app.feature.widgets.WidgetParser

/**
 * The conversation's messages, oldest first, then the pending sends. Scrolling to the top pages in
 * older messages; the reading position follows the last visible message; a scroll target is
 * brought into view once it is loaded.
 */
@Composable
fun MessageList(
    state: ChatState,
    pending: List<PendingSend>,
    selfId: String,
    context: MessageMarkdown.Context,
    handlers: MessageRowHandlers,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: (String) -> Unit,
    onDiscard: (String) -> Unit,
    onReadingChanged: (Boolean, String?) -> Unit,
    onScrollConsumed: () -> Unit,
    onJumpToLatest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val messages = state.messages
    val total = messages.size + pending.size
    // True only when the first item is at the top and the list has items, so an empty list never
    // triggers paging; derivedStateOf recomposes readers only when this answer flips.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.layoutInfo.totalItemsCount > 0 } }
    // A page is requested only on a change of either key while both are true; staying at the top
    // with neither key changing requests nothing more.
    LaunchedEffect(atTop, state.hasMoreMessages) { if (atTop && state.hasMoreMessages) onLoadMore() }
    // The last visible message is the reading anchor; at the end means at the latest.
    LaunchedEffect(listState, messages) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            val anchor = last?.let { messages.getOrNull(it.coerceAtMost(messages.size - 1)) } ?: return@collect
            // The reader counts as at the latest only when the list cannot scroll further and no
            // history window is shown.
            onReadingChanged(!listState.canScrollForward && !state.showingHistory, anchor.id)
        }
    }
    LaunchedEffect(state.scrollTarget, messages) {
        val target = state.scrollTarget ?: return@LaunchedEffect
        // LATEST means the very last item, pending rows included: 10 messages and 2 pending give
        // index 11.
        val index = if (target == ChatViewModel.LATEST) total - 1 else messages.indexOfFirst { it.id == target }
        // A message id not yet loaded returns without consuming, so the effect tries again when
        // messages change; LATEST is consumed even when the list is empty and nothing scrolled.
        if (index >= 0) listState.scrollToItem(index) else if (target != ChatViewModel.LATEST) return@LaunchedEffect
        onScrollConsumed()
    }
    // New messages keep the list at the bottom while the reader is there.
    LaunchedEffect(total) { if (total > 0 && state.reading.isAtLatest && !state.showingHistory) listState.scrollToItem(total - 1) }

    Box(modifier.fillMaxWidth()) {
        LazyColumn(Modifier.fillMaxWidth().testTag("messages"), state = listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A paging failure shows at the top as a button that retries the page.
            state.paginationError?.let { note -> item { TextButton(onClick = onLoadMore) { Text(note) } } }
            // The load error is shown only when there is nothing to read; with messages present it
            // is not listed.
            if (messages.isEmpty() && state.error != null) item { TextButton(onClick = onRefresh) { Text(state.error) } }
            items(messages, key = { it.id }) { m ->
                MessageRow(m, isMine = m.user?.id == selfId, decrypted = state.decrypted[m.id], context = context, handlers = handlers, selfId = selfId)
            }
            // Pending keys get a prefix so they cannot clash with message ids in the same list.
            items(pending, key = { "pending-" + it.id }) { p -> PendingRow(p, onRetry, onDiscard) }
        }
        // The jump button shows while an older window is displayed or any message arrived unseen;
        // it reads the unseen count when there is one, otherwise Latest.
        if (state.showingHistory || state.reading.unseenIds.isNotEmpty()) {
            SmallFloatingActionButton(onClick = onJumpToLatest, modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
                Text(if (state.reading.unseenIds.isEmpty()) "Latest ↓" else "${state.reading.unseenIds.size} new ↓", Modifier.padding(horizontal = 8.dp))
            }
        }
    }
}

/** One message: author, rich text (with an agent's widgets), "edited", and its reactions; a long press opens its actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(
    message: Message,
    isMine: Boolean,
    decrypted: String?,
    context: MessageMarkdown.Context,
    handlers: MessageRowHandlers,
    selfId: String? = null,
) {
    Column(
        Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { handlers.onLongPress(message) })
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (isMine) "You" else message.user?.let { it.displayName ?: handlers.memberName(it.id) } ?: "Someone",
                style = MaterialTheme.typography.labelLarge,
            )
            if (message.isEdited) Text("  (edited)", style = MaterialTheme.typography.labelSmall)
        }
        // Ciphertext this device could not read shows a notice instead.
        val body = decrypted ?: if (message.encrypted == true) "\uD83D\uDD12 Encrypted message" else message.content
        // An agent's reply carries widget blocks beside its text: the text, then each widget.
        val (text, widgets) = remember(body, message.isBotMessage) { if (message.isBotMessage) WidgetParser.split(body) else body to emptyList() }
        RichMessageText(text, context, handlers.onArtifact)
        widgets.forEach { ChatWidgetView(it.widget) }
        MessageAttachments(message, handlers.onOpenImages)
        LinkPreviewCards(message)
        getActionMetadata(message)?.let { ActionConfirmationCard(it, selfId, handlers.resolvePendingAction) }
        message.sandboxPreview()?.let { SandboxPreviewChip(it, handlers.onOpenPreview) }
        val openThread = handlers.onOpenThread
        val replies = message.replyCount ?: 0
        // The thread link needs both a thread opener and at least one reply; a null count counts
        // as zero. One reply reads singular, any other count plural.
        if (openThread != null && replies > 0) {
            TextButton(onClick = { openThread(message) }) { Text(if (replies == 1) "1 reply" else "$replies replies") }
        }
        // Reactions are grouped by emoji into one chip each, showing how many entries that emoji
        // has; tapping a chip passes its emoji to onReact.
        val groups = message.reactions.orEmpty().groupBy { it.emoji }
        if (groups.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                groups.forEach { (emoji, list) ->
                    AssistChip(onClick = { handlers.onReact(message.id, emoji) }, label = { Text("$emoji ${list.size}") })
                }
            }
        }
    }
}

/** A message still in the outbox: shown at once, with retry and discard once it failed. */
@Composable
fun PendingRow(item: PendingSend, onRetry: (String) -> Unit, onDiscard: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text("You", style = MaterialTheme.typography.labelLarge)
        Text(item.content, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val status = when (item.status) {
            // Queued and sending look the same to the user; any other status shows the item's own
            // message, or Not sent when it has none.
            PendingSend.Status.QUEUED, PendingSend.Status.SENDING -> "Sending…"
            PendingSend.Status.UPLOADING -> "Uploading…"
            else -> item.userMessage ?: "Not sent"
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(status, style = MaterialTheme.typography.labelSmall)
            if (item.canRetry) TextButton(onClick = { onRetry(item.id) }) { Text("Retry") }
            // Discard is offered only alongside Retry, never on its own.
            if (item.canDiscard && item.canRetry) TextButton(onClick = { onDiscard(item.id) }) { Text("Discard") }
        }
    }
}
