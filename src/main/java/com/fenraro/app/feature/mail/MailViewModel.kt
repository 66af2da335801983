package com.fenraro.app.feature.mail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MailViewModel(
    private val api: ApiClient,
    private val jmap: JmapClient,
    private val backgroundScope: CoroutineScope? = null,
    /** Generates fresh ids. */
    private val newId: () -> String = { UUID.randomUUID().toString() },
    signedInUserId: Flow<String?>? = null,
    private val ownerUserId: String? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Turns raw image bytes into a bitmap. */
    private val decodeImage: (ByteArray) -> Bitmap? = { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) },
) : ViewModel() {

    // Counter for search requests; it starts at zero.
    private var searchGeneration = 0

    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    init {
        if (signedInUserId != null) {
            (backgroundScope ?: viewModelScope).launch {
                // A null user clears state like signOut; a user equal to ownerUserId keeps the
                // current state.
                signedInUserId.collect { current ->
                    if (current == null) signOut()
                    else if (current != ownerUserId) {
                        // A different account is signed in — drop the previous account's mail state.
                        jmap.clear()
                        _state.value = MailState()
                    }
                }
            }
        }
    }

    /** Drops the mail session and resets all state. */
    fun signOut() {
        jmap.clear()
        _state.value = MailState()
    }

    // Clears the mail session when the view model is destroyed.
    override fun onCleared() { jmap.clear() }

    /**
     * Run a JMAP call, re-authenticating once and retrying if the mail server rejects it as
     * unauthorized after initialization.
     */
    private suspend fun <T> withJmap(block: suspend () -> T): T = try {
        block()
    } catch (e: JmapException) {
        // Only retried after initialization, so a boot-time rejection reaches initialize() and
        // becomes a fatal message instead of looping through provisioning.
        if (e.isUnauthorized && _state.value.isInitialized) {
            jmap.clear()
            val creds = fetchOrProvisionCredentials()
            jmap.configure(creds)
            jmap.fetchSession()
            _state.update { it.copy(mailAddress = creds.mailAddress) }
            // Runs the block a second time after rebuilding the session; a second unauthorized
            // failure from this retry propagates to the caller.
            block()
        } else throw e
    }

    // --- Launch wrappers: caller doesn't wait for JMAP ----------------------------------------

    /** Runs [block] in the background scope, or in the view model scope if none was given. */
    fun launch(block: suspend MailViewModel.() -> Unit) {
        (backgroundScope ?: viewModelScope).launch { this@MailViewModel.block() }
    }

    // --- Error handling --------------------------------------------------------------------

    private fun fail(e: Throwable) {
        _state.update { it.copy(errorMessage = message(e)) }
    }

    // Non-fatal errors are shown in errorMessage, separate from fatalMessage used at boot.
    private fun message(e: Throwable): String = when (e) {
        is ApiException -> e.userMessage
        is JmapException -> e.message ?: "Mail request failed"
        is IOException -> "Can't reach the mail server. Check your connection."
        else -> e.message ?: "Something went wrong."
    }

    /** User-facing copy for boot failures — not developer/transport internals. */
    internal fun fatalMessage(e: Throwable): String = when (e) {
        is ApiException.Http -> when (e.status) {
            // Both statuses mean the account has no mail access, so they share one message.
            404, 403 -> "Mail isn't set up for this account."
            else -> "Couldn't get your mailbox details: ${e.userMessage}"
        }
        is ApiException.Unauthorized -> e.userMessage
        is ApiException.Network -> "Can't reach the server. Check your connection."
        is ApiException -> "Couldn't get your mailbox details: ${e.userMessage}"
        is JmapException -> when {
            e.status == 401 -> "Couldn't sign in to your mailbox. Try again later."
            // Treated as a sign-in failure like 401, with the same wording.
            e.status == 403 || e.message == "Mail authentication failed" ->
                "Couldn't sign in to your mailbox. Try again later."
            else -> e.message ?: "The mail server returned an error."
        }
        is IOException -> "Couldn't reach the mail server. Check your connection."
        else -> "Mail couldn't start (${e.javaClass.simpleName})."
    }

    // --- Bootstrap -------------------------------------------------------------------------

    /** Connects to the mail server and opens the inbox (or the first mailbox); no-op once initialized. */
    suspend fun initialize() {
        // Repeated calls after a successful boot return at once; a failed boot leaves
        // isInitialized false, so calling again retries from the start.
        if (_state.value.isInitialized) return
        _state.update { it.copy(isLoading = true, fatalMessage = null) }
        try {
            val creds = fetchOrProvisionCredentials()
            jmap.configure(creds)
            jmap.fetchSession()
            // Marked initialized before mailboxes load, so a later failure in loading still leaves
            // the session usable and withJmap may re-authenticate.
            _state.update { it.copy(isInitialized = true, mailAddress = creds.mailAddress) }

            loadMailboxes()
            // Prefers the mailbox whose role is inbox; falls back to the first of the sorted list,
            // and selects nothing when there are no mailboxes.
            val first = _state.value.mailboxes.firstOrNull { it.role == "inbox" }
                ?: _state.value.sortedMailboxes.firstOrNull()
            if (first != null) {
                _state.update { it.copy(selectedMailboxId = first.id) }
                loadEmails(first.id)
            }
        } catch (e: Exception) {
            // Rethrown so a cancelled coroutine stays cancelled instead of showing a boot error.
            if (e is CancellationException) throw e
            _state.update { it.copy(fatalMessage = fatalMessage(e)) }
        } finally {
            // Runs on success, failure and cancellation alike, so the loading indicator never
            // stays on.
            _state.update { it.copy(isLoading = false) }
        }
    }

    companion object {
        // JMAP keywords.
        const val FLAGGED = "\$flagged"
        /**
         * The dollar sign is escaped so Kotlin does not read it as a string template.
         */
        const val SEEN = "\$seen"

        // Limits for showing image attachments inline.
        private const val INLINE_MAX_BYTES = 2L * 1024 * 1024
        /**
         * Total allowed across all inline images, four times the single-image limit of 2 MiB.
         */
        private const val INLINE_TOTAL_BYTES = 8L * 1024 * 1024
        private val INLINE_TYPES = setOf("image/png", "image/jpeg", "image/jpg", "image/gif", "image/webp")
    }
}
