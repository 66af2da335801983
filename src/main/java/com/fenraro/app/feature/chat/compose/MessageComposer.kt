/*
 * Renders the message input and keeps its text, cursor, picked attachments and attach error in
 * composition state. Typing goes through change, which reports typing and saves the draft only
 * when no message is being edited. Loading a draft and entering edit mode both fill the field and
 * put the cursor at the end. Mention suggestions are recomputed from the text and cursor on each
 * recomposition. The send button either saves an edit or passes the text and files to onSend, and
 * clears state only when onSend returns true.
 */
package com.fenraro.app.feature.chat.compose

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.feature.chat.OutboxAttachment
import kotlinx.coroutines.launch

/**
 * The message field: restores and keeps the conversation's draft, offers @mention suggestions,
 * reports typing, attaches picked files (25 MiB in all), sends, and edits a message when one is
 * being edited.
 */
@Composable
fun MessageComposer(
    placeholder: String,
    draftConversationId: String,
    draftStore: DraftStore,
    members: List<WorkspaceMember>,
    ownerUserId: String,
    onTyping: (String) -> Unit,
    onSend: (String, List<OutboxAttachment>) -> Boolean,
    editingMessage: Message?,
    onEditMessage: (Message, String) -> Unit,
    onCancelEdit: () -> Unit,
) {
    // The scope is tied to this composable, so pending imports and draft writes are cancelled when
    // it leaves composition.
    val scope = rememberCoroutineScope()
    // A TextFieldValue keeps the selection along with the text, which mention lookup and insertion
    // both need.
    var value by remember { mutableStateOf(TextFieldValue("")) }
    val context = LocalContext.current
    var files by remember { mutableStateOf(emptyList<OutboxAttachment>()) }
    var attachError by remember { mutableStateOf<String?>(null) }
    // Each pick is copied into the outbox within what is left of the 25 MiB budget.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch {
            for (uri in uris) {
                // The remaining budget is recomputed for each uri, so files imported earlier in
                // the same pick count against later ones; e.g. with 20 MiB attached under a 25 MiB
                // limit, the next import gets 5 MiB.
                val left = AttachmentImport.MAX_TOTAL_BYTES - files.sumOf { it.size }
                // A failed import stores its message, and the loop moves on to the next uri; a
                // later success clears that message.
                runCatching { AttachmentImport.import(context, uri, left) }
                    .onSuccess { files = files + it; attachError = null }
                    .onFailure { attachError = it.message }
            }
        }
    }
    // Keyed by conversation id, so switching conversations loads that conversation's draft with
    // the cursor at its end; with no saved draft the field is left as it is.
    LaunchedEffect(draftConversationId) {
        draftStore.load(draftConversationId)?.let { value = TextFieldValue(it, TextRange(it.length)) }
    }
    // Keyed by the edited message's id: starting an edit replaces the field with that message's
    // text, while ending one (null) changes nothing here.
    LaunchedEffect(editingMessage?.id) {
        editingMessage?.let { value = TextFieldValue(it.content, TextRange(it.content.length)) }
    }
    // The lookup takes the text and the end of the selection, and runs again on each
    // recomposition.
    val mention = Mentions.find(value.text, value.selection.end)
    // With no mention the list is empty, so no suggestion buttons are drawn.
    val suggestions = mention?.let { Mentions.suggestions(members, it.query, ownerUserId) }.orEmpty()

    fun change(next: TextFieldValue) {
        value = next
        // While editing, keystrokes neither send typing events nor overwrite the conversation's
        // draft with the edited message's text.
        if (editingMessage == null) {
            onTyping(next.text)
            scope.launch { draftStore.save(draftConversationId, next.text) }
        }
    }

    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        // mention is non-null inside these buttons because suggestions is empty whenever mention
        // is null.
        suggestions.forEach { member ->
            TextButton(onClick = {
                val (text, cursor) = Mentions.insert(value.text, mention!!, value.selection.end, member.displayName)
                change(TextFieldValue(text, TextRange(cursor)))
            }) { Text("@${member.displayName}") }
        }
        if (editingMessage != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Editing message", style = MaterialTheme.typography.labelMedium)
                // Cancelling clears the field; the saved draft is not reloaded here.
                TextButton(onClick = { value = TextFieldValue(""); onCancelEdit() }) { Text("Cancel") }
            }
        }
        files.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📎 ${file.fileName}", style = MaterialTheme.typography.labelMedium)
                // Removing an attachment also releases it through AttachmentImport.
                TextButton(onClick = { files = files - file; AttachmentImport.release(file) }) { Text("Remove") }
            }
        }
        attachError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (editingMessage == null) TextButton(onClick = { pick.launch("*/*") }) { Text("Attach") }
            OutlinedTextField(
                value = value,
                onValueChange = ::change,
                placeholder = { Text(placeholder) },
                modifier = Modifier.weight(1f),
            )
            // Saving an edit needs non-blank text, while a new message may go out with blank text
            // if files are attached.
            TextButton(
                enabled = value.text.isNotBlank() || (editingMessage == null && files.isNotEmpty()),
                onClick = {
                    val editing = editingMessage
                    if (editing != null) {
                        // Saving an edit empties the field but leaves the draft store untouched.
                        onEditMessage(editing, value.text)
                        value = TextFieldValue("")
                    } else if (onSend(value.text, files)) {
                        value = TextFieldValue("")
                        files = emptyList()
                        scope.launch { draftStore.clear(draftConversationId) }
                    }
                },
            ) { Text(if (editingMessage != null) "Save" else "Send") }
        }
    }
}
