package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MailViewModel(
    private val jmap: JmapClient,
) : ViewModel() {
    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    // Validates the draft, uploads attachments, sends the message and refreshes the mailboxes.
    suspend fun send(): Boolean {
        // One snapshot is used for the whole send, so draft edits made while sending are not
        // included in this message.
        val current = _state.value
        val mode = current.composeMode ?: return false
        val from = current.userMailAddress ?: return false
        val draft = current.draft
        val to = parseRecipients(draft.to)
        // The busy flags stop a second send, or a send while attachments are still importing, and
        // no message goes out without a recipient and a non-blank subject.
        if (current.isSending || current.isImportingAttachments || to.isEmpty() || draft.subject.isBlank()) return false
        _state.update { it.copy(isSending = true, error = null) }
        try {
            // Attachments upload one at a time; any failure aborts before sending and keeps the
            // draft and attachments.
            val uploads = current.pendingAttachments.map { withJmap { jmap.uploadBlob(it.data, it.type, it.name) } }
            withJmap {
                jmap.sendEmail(
                    from,
                    to,
                    parseRecipients(draft.cc),
                    parseRecipients(draft.bcc),
                    draft.subject,
                    draft.body,
                    uploads,
                    replyContext(mode),
                )
            }
            _state.update { it.copy(statusMessage = "Message sent", composeMode = null, draft = ComposeDraft(), pendingAttachments = emptyList()) }
            // A failed refresh does not fail the send.
            _state.value.selectedMailboxId?.let { runCatching { loadEmails(it) } }
            runCatching { loadMailboxes() }
            return true
        } catch (e: CancellationException) {
            // Rethrown before the generic handler so coroutine cancellation propagates instead of
            // being shown to the user as a send error.
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = message(e)) }
            return false
        } finally {
            // Runs on success, failure and cancellation, so the busy flag is always cleared.
            _state.update { it.copy(isSending = false) }
        }
    }
}
