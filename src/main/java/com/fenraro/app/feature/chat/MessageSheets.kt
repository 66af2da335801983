/*
 * Builds the conversation's modal bottom sheets: the long-press actions sheet, the forward picker
 * and the pinned-messages list. Each sheet only renders and reports taps through its callbacks,
 * and the caller carries out reacting, forwarding, pinning, unpinning and jumping. The
 * MessageActions flags passed in decide which action rows appear. SheetAction is the shared
 * full-width tappable row that the actions sheet uses for each entry.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.model.Message

/** The long-press sheet: quick reactions, then only the actions [actions] allows. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActionsSheet(
    message: Message,
    actions: MessageActions,
    onReact: (String) -> Unit,
    onOpenEmojiPicker: () -> Unit,
    onForward: () -> Unit,
    onPin: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onSaveForLater: () -> Unit,
    onReply: (() -> Unit)? = null,
) {
    // Swiping down or tapping outside calls onDismiss; no action row calls onDismiss itself, so
    // callers hide the sheet from their own handlers.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(bottom = 24.dp)) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                // Shows at most the first five quick reactions, or all of them when the list is
                // shorter; a tap passes that emoji to onReact.
                ChatViewModel.QUICK_REACTIONS.take(5).forEach { emoji -> TextButton(onClick = { onReact(emoji) }) { Text(emoji) } }
            }
            SheetAction("Add reaction…", onOpenEmojiPicker)
            // Reply needs both the permission flag and a callback, so a null onReply hides the row
            // even when canReply is true.
            if (actions.canReply && onReply != null) SheetAction("Reply in thread", onReply)
            if (actions.canForward) SheetAction("Forward", onForward)
            // One row toggles the pin: its label follows isPinned, and both states call the same
            // onPin.
            if (actions.canPin) SheetAction(if (actions.isPinned) "Unpin" else "Pin", onPin)
            // Message ids that start with a dollar sign get no Save for later row, whatever the
            // action flags say.
            if (!message.id.startsWith("\$")) SheetAction("Save for later", onSaveForLater)
            if (actions.canEdit) SheetAction("Edit", onEdit)
            if (actions.canDelete) SheetAction("Delete", onDelete)
        }
    }
}

@Composable
private fun SheetAction(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes the tap, not just the text.
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp))
}

/** Pick a conversation and add an optional comment; a null destination sends nothing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardSheet(
    message: Message,
    targets: List<ForwardTarget>,
    onForward: (String?, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The comment is remembered per message id, so opening the sheet for another message starts
    // with an empty comment.
    var note by remember(message.id) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Forward message", style = MaterialTheme.typography.titleMedium)
            Text(message.content, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Add a comment") })
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by conversation id; tapping one forwards with the current
                // comment, which may be empty.
                items(targets, key = { it.id }) { t ->
                    Text(
                        if (t.isDM) t.title else "# ${t.title}",
                        Modifier.fillMaxWidth().clickable { onForward(t.id, note) }.padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}

/** The conversation's pins; a row jumps to its message, and each can be unpinned. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinnedMessagesSheet(
    pins: List<PinnedEntry>?,
    onJumpTo: (PinnedEntry) -> Unit,
    onUnpin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Pinned messages", style = MaterialTheme.typography.titleMedium)
            when {
                // A null list means the pins are still loading, which is kept apart from an empty
                // list that shows the nothing-pinned text.
                pins == null -> Text("Loading…")
                pins.isEmpty() -> Text("Nothing is pinned yet.")
                else -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Keyed by message id, so a message must appear only once in the list, since
                    // duplicate keys make LazyColumn throw.
                    items(pins, key = { it.message.id }) { entry ->
                        Row(Modifier.fillMaxWidth().clickable { onJumpTo(entry) }.padding(vertical = 8.dp)) {
                            Column(Modifier.weight(1f)) {
                                // Falls back to Someone when the message has no sender.
                                Text(entry.message.user?.displayName ?: "Someone", style = MaterialTheme.typography.labelMedium)
                                Text(entry.message.content, maxLines = 3)
                            }
                            // Unpin is its own button inside the clickable row, so tapping it
                            // unpins by message id instead of jumping to the message.
                            TextButton(onClick = { onUnpin(entry.message.id) }) { Text("Unpin") }
                        }
                    }
                }
            }
        }
    }
}
