package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class MailViewModel(
    private val api: ApiClient,
    private val jmap: JmapClient,
) : ViewModel() {

    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    internal suspend fun fetchOrProvisionCredentials(): JmapCredentials =
        try {
            // Only a 404 starts provisioning; every other HTTP status is rethrown unchanged.
            api.request("GET", "/mail/jmap-token", JmapCredentials.serializer())
        } catch (e: ApiException.Http) {
            // No mail account yet: provision one, then fetch the token again.
            if (e.status != 404) throw e
            // The response body is discarded and provisioning errors propagate. A 404 from the
            // second token fetch is not caught again, so it also reaches the caller.
            api.request("POST", "/mail/provision", JsonObject.serializer())
            api.request("GET", "/mail/jmap-token", JmapCredentials.serializer())
        }

    suspend fun loadMailboxes() {
        val boxes = withJmap { jmap.fetchMailboxes() }
        _state.update { it.copy(mailboxes = boxes) }
    }

    /** Reloads the mailboxes and, if one is selected, its emails. */
    suspend fun refresh() {
        try {
            loadMailboxes()
            val box = _state.value.selectedMailboxId
            if (box != null) loadEmails(box)
        } catch (e: Exception) {
            // The rethrow lets coroutine cancellation reach the caller instead of being reported
            // through fail, because Kotlin's coroutine CancellationException is this same class.
            if (e is CancellationException) throw e
            fail(e)
        }
    }

    suspend fun selectMailbox(mailboxId: String) {
        // Everything tied to the previous mailbox is reset first, so its emails and selection
        // never show under the new mailbox while loading.
        _state.update {
            it.copy(
                selectedMailboxId = mailboxId,
                emails = emptyList(),
                selectedEmail = null,
                selectedLabels = emptyList(),
                pad = "",
                labelIds = emptyList(),
                padCreated = null,
            )
        }
        try {
            loadEmails(mailboxId)
        } catch (e: Throwable) {
            fail(e)
        }
    }

    suspend fun loadEmails(mailboxId: String) {
        _state.update { it.copy(loadingList = true) }
        try {
            val emails = withJmap { jmap.fetchEmails(mailboxId) }
            // Drop the result if another mailbox was selected meanwhile.
            _state.update { if (it.selectedMailboxId == mailboxId) it.copy(emails = emails) else it }
        } finally {
            // The loading flag is cleared even when the fetch fails or is cancelled.
            _state.update { it.copy(loadingList = false) }
        }
    }

}
