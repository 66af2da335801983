package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds mail UI state as one immutable MailState; every change goes through _state.update so
 * concurrent coroutines don't lose each other's copies.
 */
class MailViewModel : ViewModel() {
    private val jmap = JmapClient()

    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    /**
     * Selects [email], loads its full body and thread, fills in inline images,
     * marks it read and refreshes the mailboxes.
     */
    suspend fun openEmail(email: Email) {
        _state.update { it.copy(selectedEmail = email, fullThread = emptyList(), detailLoading = true) }
        try {
            val full = withJmap { jmap.fetchEmail(email.id) } ?: run {
                _state.update { it.copy(selectedEmail = null, error = "Message not found") }
                return
            }
            // only apply if this open wasn't superseded by another
            if (_state.value.selectedEmail?.id != email.id) return
            _state.update { it.copy(selectedEmail = full) }
            // server-side thread conversation
            var thread: List<Email>? = null
            val tId = full.threadId
            if (tId != null) {
                val t = withJmap { jmap.fetchThread(tId) }
                if (!t.isNullOrEmpty()) thread = t
            }
            // Falls back to the single message when there is no thread id or the thread came back
            // null or empty.
            val msgs = thread ?: listOf(full)
            // Rechecked because fetchThread suspends; another email may have been opened
            // meanwhile.
            if (_state.value.selectedEmail?.id == email.id) {
                _state.update { it.copy(fullThread = msgs) }
            }
            // inline images load optimistically; failure must not block the email
            try {
                loadInlineImages(msgs)
            } catch (_: Throwable) {
            }
            if (!full.isRead) {
                withJmap { jmap.setSeen(email.id, true) }
                patchEmail(email.id) { it.copy(isRead = true) }
                try {
                    loadMailboxes()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a superseded or cleared scope stops cleanly instead of
            // being shown as an error.
            if (e is CancellationException) throw e
            fail(e)
        } finally {
            // Runs on every exit, including the not-found, superseded and cancelled paths, so the
            // spinner never sticks.
            _state.update { it.copy(detailLoading = false) }
        }
    }

}
