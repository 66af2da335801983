/*
 * Holds the state behind a mail screen in one StateFlow of MailState, and drives a JmapClient
 * against the mail server. initialize() runs first: it gets JMAP credentials from the app API,
 * provisioning an account on a 404, then configures the client, fetches the session, loads the
 * mailboxes and opens the inbox. The other suspend methods are called after that. They list, open,
 * search, flag and move emails, send drafts, and download or save attachments, and each one
 * publishes its result as a copy of the current state. Each JMAP call goes through withJmap. Once
 * the model is initialized, that wrapper re-authenticates and retries once when the server answers
 * unauthorized. Stale replies are dropped by comparing the selected mailbox, the open email or a
 * search generation counter against the values captured when the request started.
 */
package com.fenraro.app.feature.mail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import java.io.IOException
import java.util.Base64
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
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * View model for the mail feature; every method reads and writes the single `_state` flow, and
 * none of them keeps its own copy of the email lists.
 */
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

    // Counts search requests; search() captures the value it sets, and a reply is applied only
    // while that value is still current; setSearch() bumps the counter on a blank query to cancel
    // any request in flight.
    private var searchGeneration = 0

    // Changed only through copy(), either with update or with explicit compareAndSet loops, so
    // concurrent coroutines never lose each other's fields.
    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    // Watches the signed-in account for the life of the launching scope, so that mail from one
    // account is never shown to another.
    init {
        if (signedInUserId != null) {
            (backgroundScope ?: viewModelScope).launch {
                // A null id means signed out, which resets everything. Any other id that differs
                // from ownerUserId also clears the session; when ownerUserId is null, every
                // non-null id counts as different.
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
        // Clearing the client first drops its credentials and session, so no later call can reuse
        // the previous account's session.
        jmap.clear()
        _state.value = MailState()
    }

    // Runs when the view model is destroyed, so the client's session does not outlive the screen.
    override fun onCleared() { jmap.clear() }

    /**
     * Run a JMAP call, re-authenticating once and retrying if the mail server rejects it as
     * unauthorized after initialization.
     */
    private suspend fun <T> withJmap(block: suspend () -> T): T = try {
        block()
    } catch (e: JmapException) {
        // Before initialization, an unauthorized error propagates instead, so initialize() reports
        // it through fatalMessage rather than looping on re-authentication.
        if (e.isUnauthorized && _state.value.isInitialized) {
            jmap.clear()
            val creds = fetchOrProvisionCredentials()
            jmap.configure(creds)
            jmap.fetchSession()
            // The re-issued credentials may carry a different address, and send() uses this field
            // as the From address.
            _state.update { it.copy(userMailAddress = creds.mailAddress) }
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
        // Shows a non-fatal error as a banner while the loaded mail stays in place; fatalError is
        // kept for boot failures.
        _state.update { it.copy(error = message(e)) }
    }

    // Turns errors from normal operations into banner text; ApiException supplies its own user
    // message, and an IOException gets a connectivity hint.
    private fun message(e: Throwable): String = when (e) {
        is ApiException -> e.userMessage
        is JmapException -> e.message ?: "Mail request failed"
        is IOException -> "Can't reach the mail server. Check your connection."
        else -> e.message ?: "Something went wrong."
    }

    /** User-facing copy for boot failures — not developer/transport internals. */
    internal fun fatalMessage(e: Throwable): String = when (e) {
        is ApiException.Http -> when (e.status) {
            // Both statuses mean the account has no usable mailbox, so the user gets one message
            // for them instead of the raw status.
            404, 403 -> "Mail isn't set up for this account."
            else -> "Couldn't get your mailbox details: ${e.userMessage}"
        }
        is ApiException.Unauthorized -> e.userMessage
        is ApiException.Network -> "Can't reach the server. Check your connection."
        is ApiException -> "Couldn't get your mailbox details: ${e.userMessage}"
        is JmapException -> when {
            // Sign-in rejections share one message, and no server detail reaches the user.
            e.status == 401 -> "Couldn't sign in to your mailbox. Try again later."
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
        // Repeated calls, for example from recomposition, do nothing once the session is up.
        if (_state.value.isInitialized) return
        // Clears any earlier boot failure, so a retry starts with no error on screen.
        _state.update { it.copy(isLoading = true, fatalError = null) }
        try {
            val creds = fetchOrProvisionCredentials()
            jmap.configure(creds)
            jmap.fetchSession()
            // Marked initialized before the mailboxes load, so an unauthorized reply during the
            // loads below already gets the re-authentication retry in withJmap.
            _state.update { it.copy(isInitialized = true, userMailAddress = creds.mailAddress) }

            loadMailboxes()
            // Prefers the mailbox with role "inbox". When there is none, it falls back to the
            // first entry of sortedMailboxes, and when no mailbox exists at all, nothing is
            // opened.
            val first = _state.value.mailboxes.firstOrNull { it.role == "inbox" }
                ?: _state.value.sortedMailboxes.firstOrNull()
            if (first != null) {
                _state.update { it.copy(selectedMailboxId = first.id) }
                loadEmails(first.id)
            }
        } catch (e: Exception) {
            // Cancellation must reach the coroutine machinery and must not be shown as a boot
            // failure.
            if (e is CancellationException) throw e
            _state.update { it.copy(fatalError = fatalMessage(e)) }
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner always stops.
            _state.update { it.copy(isLoading = false) }
        }
    }

    // Tries the token first and provisions only when the API answers 404. Any other HTTP error
    // propagates, and so does a failure of the provision call or of the second token request.
    internal suspend fun fetchOrProvisionCredentials(): JmapCredentials =
        try {
            api.request("GET", "/mail/jmap-token", JmapCredentials.serializer())
        } catch (e: ApiException.Http) {
            // No mail account yet: provision one, then fetch the token again.
            if (e.status != 404) throw e
            api.request("POST", "/mail/provision", JsonObject.serializer())
            api.request("GET", "/mail/jmap-token", JmapCredentials.serializer())
        }

    suspend fun loadMailboxes() {
        // Errors propagate to the caller; refresh(), openEmail() and the move, read and send paths
        // each decide whether to show or ignore them.
        val boxes = withJmap { jmap.fetchMailboxes() }
        _state.update { it.copy(mailboxes = boxes) }
    }

    /** Reloads the mailboxes and, if one is selected, its emails. */
    suspend fun refresh() {
        // Reloads the mailboxes first so that the counts are current, then reloads the selected
        // list, if any; either failure becomes a banner.
        try {
            loadMailboxes()
            val box = _state.value.selectedMailboxId
            if (box != null) loadEmails(box)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        }
    }

    suspend fun selectMailbox(mailboxId: String) {
        // Empties the list, the open email and the thread before the fetch, so the previous
        // mailbox's messages never show under the new selection.
        _state.update {
            it.copy(
                selectedMailboxId = mailboxId,
                emails = emptyList(),
                selectedEmail = null,
                threadEmails = emptyList(),
            )
        }
        try {
            loadEmails(mailboxId)
        } catch (e: Throwable) {
            // Any load failure becomes a banner; the cleared list stays empty.
            fail(e)
        }
    }

    // Throws on failure; the caller handles errors, and loadingList is reset in every case.
    suspend fun loadEmails(mailboxId: String) {
        _state.update { it.copy(loadingList = true) }
        try {
            val emails = withJmap { jmap.fetchEmails(mailboxId) }
            // Drop the result if another mailbox was selected meanwhile.
            _state.update { if (it.selectedMailboxId == mailboxId) it.copy(emails = emails) else it }
        } finally {
            _state.update { it.copy(loadingList = false) }
        }
    }

    /**
     * Selects [email], loads its full body and thread, fills in inline images,
     * marks it read and refreshes the mailboxes.
     */
    suspend fun openEmail(email: Email) {
        // Shows the list version of the email at once and clears the previous thread; the full
        // body replaces it below.
        _state.update { it.copy(selectedEmail = email, threadEmails = emptyList(), detailLoading = true) }
        try {
            // A null result means the server no longer has the message. The selection is cleared
            // and the method returns; the finally block still resets detailLoading.
            val full = withJmap { jmap.fetchEmail(email.id) } ?: run {
                _state.update { it.copy(selectedEmail = null, error = "Message not found") }
                return
            }
            // only apply if this open wasn't superseded by another
            if (_state.value.selectedEmail?.id != email.id) return
            // Replaces the preview copy with the full message, which has bodies and attachments.
            _state.update { it.copy(selectedEmail = full) }
            // server-side thread conversation
            var thread: List<Email>? = null
            val tId = full.threadId
            if (tId != null) {
                val t = withJmap { jmap.fetchThread(tId) }
                // A thread that is null or empty falls back to the single message at the next
                // step, so the detail view always has at least one entry.
                if (!t.isNullOrEmpty()) thread = t
            }
            val msgs = thread ?: listOf(full)
            // Checked again because fetchThread suspended, and another email may have been opened
            // meanwhile.
            if (_state.value.selectedEmail?.id == email.id) {
                _state.update { it.copy(threadEmails = msgs) }
            }
            // inline images load optimistically; failure must not block the email
            try {
                // Errors are swallowed, so missing images never hide the message or stop the read
                // marking below.
                loadInlineImages(msgs)
            } catch (_: Throwable) {
            }
            // Only unread messages are marked. A failure of setSeen goes to the outer catch, which
            // shows a banner; the local copy is patched only after the server accepts the change.
            if (!full.isRead) {
                withJmap { jmap.setSeen(email.id, true) }
                patchEmail(email.id) { it.withKeyword(SEEN, true) }
                try {
                    // Reloaded for the unread counts; a failure here is ignored, because the read
                    // mark is already saved.
                    loadMailboxes()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        } finally {
            _state.update { it.copy(detailLoading = false) }
        }
    }

    // Also clears bodyError, so a failure from one email is not shown on the next.
    fun closeEmail() {
        _state.update { it.copy(selectedEmail = null, threadEmails = emptyList(), bodyError = null) }
    }

    // For each message, it finds the cid images referenced by img tags in its HTML. It downloads
    // matching attachments of allowed image types and stores them as data URIs in inlineImages,
    // keyed by message id. A message whose HTML references no cid is skipped and stored nowhere; a
    // message that references cids but has no usable attachments still gets an empty map.
    internal suspend fun loadInlineImages(messages: List<Email>) {
        // Download budget shared by all messages of one call.
        var budget = INLINE_TOTAL_BYTES
        for (mail in messages) {
            // Messages already in inlineImages are skipped, including ones that ended up with an
            // empty map, so reopening an email does not download again.
            if (mail.id in _state.value.inlineImages) continue
            val html: String = mail.bodyHtml ?: continue
            // The regex scan of a possibly large HTML body runs off the main thread.
            val cids = withContext(Dispatchers.Default) { wantedCids(html) }
            if (cids.isEmpty()) continue
            val found = LinkedHashMap<String, String>()
            for (attachment in mail.attachments ?: emptyList()) {
                val cid = attachment.cid ?: continue
                val mime = attachment.type.lowercase()
                // An attachment is used only if the HTML references its cid and its lowercased
                // MIME type is in INLINE_TYPES.
                if (cid !in cids || mime !in INLINE_TYPES) continue
                // Each image must be at most 2 MiB and must fit in what is left of the 8 MiB
                // budget. Example: five images of 1.9 MiB each leave 0.4 MiB after the fourth, so
                // the fifth is skipped.
                if (attachment.size > INLINE_MAX_BYTES ||
                    attachment.size > budget) continue
                // A failed download skips only that image; the rest of the message still loads.
                val bytes = runCatching {
                    withJmap { jmap.downloadBlob(attachment, INLINE_MAX_BYTES) }
                }.getOrNull() ?: continue
                found[cid] = "data:$mime;base64," +
                    Base64.getEncoder().encodeToString(bytes)
                // The budget shrinks by the bytes actually received, not by the declared size.
                budget -= bytes.size
            }
            _state.update {
                // Merges the map into the existing inlineImages, so the entries for other messages
                // are kept.
                it.copy(inlineImages = it.inlineImages + (mail.id to found))
            }
        }
    }

    // Flips the read state of the email passed in, sends it to the server, and patches the local
    // copies only after the server accepts it.
    suspend fun toggleRead(email: Email) {
        // The target comes from the caller's copy of the email, not from state, so a stale copy
        // flips based on what the caller last saw.
        val target: Boolean = !email.isRead
        try {
            withJmap { jmap.setSeen(email.id, target) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e); return
        }
        try {
            patchEmail(email.id) { it.withKeyword("\$seen", target) }
            // The mailbox reload only refreshes counts, so a failure there is ignored.
            runCatching { loadMailboxes() }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        }
    }

    // Same order as toggleRead: the server first, then the local patch; any failure becomes a
    // banner, and the local copies stay unchanged.
    suspend fun toggleFlag(email: Email) {
        val target: Boolean = !email.isFlagged
        try {
            withJmap { jmap.setFlagged(email.id, target) }
            patchEmail(email.id) { it.withKeyword(Email.KW_FLAGGED, target) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        }
    }

    /**
     * Suppression : déplace l'e-mail dans le dossier `trash`. L'e-mail est
     * retiré de la liste + résultats de recherche + sélection. Si la corbeille est absente
     * dans l'état local, retourne `false` avec un message d'erreur explicite.
     */
    suspend fun delete(email: Email): Boolean = moveToRole(email, "trash", "Trash folder not found")

    /** Archive : déplace l'e-mail dans le dossier `archive`. */
    suspend fun archive(email: Email): Boolean = moveToRole(email, "archive", "Archive folder not found")

    /**
     * Déplace l'e-mail vers le dossier identifié par role (`trash`, `archive`, …). Met à jour
     * la liste locale et recharge les boîtes. Retourne `false`
     * (et positionne [MailState.error] ou passe par [fail]) si le dossier cible est introuvable ou en cas
     * d'échec serveur.
     */
    private suspend fun moveToRole(email: Email, role: String, missingMsg: String): Boolean {
        // Uses the first loaded mailbox with the given role. With no match, it reports missingMsg
        // and returns false without calling the server.
        val target = _state.value.mailboxes.find { it.role == role }
        if (target == null) {
            _state.update { it.copy(error = missingMsg) }
            return false
        }
        return try {
            withJmap { jmap.moveEmail(email.id, target.id) }
            // Once the server has moved the email, it is removed from the list, the search results
            // and the selection. The thread is emptied only when the moved email was the open one.
            _state.update { s ->
                s.copy(
                    emails = s.emails.filterNot { it.id == email.id },
                    searchResults = s.searchResults.filterNot { it.id == email.id },
                    selectedEmail = s.selectedEmail?.takeUnless { it.id == email.id },
                    threadEmails = if (s.selectedEmail?.id == email.id) emptyList() else s.threadEmails,
                )
            }
            // A failed count refresh does not undo or fail a move that already succeeded.
            runCatching { loadMailboxes() }
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
            false
        }
    }

    /** Met à jour un e-mail dans la liste + résultats de recherche + sélection + fil (immuable). */
    private fun patchEmail(id: String, change: (Email) -> Email) {
        // Applies change to every copy of the email with this id, in the list, the search results,
        // the open email and the thread, so all views stay in step.
        _state.update { s ->
            s.copy(
                emails = s.emails.map { if (it.id == id) change(it) else it },
                searchResults = s.searchResults.map { if (it.id == id) change(it) else it },
                selectedEmail = s.selectedEmail?.let { if (it.id == id) change(it) else it },
                threadEmails = s.threadEmails.map { if (it.id == id) change(it) else it },
            )
        }
    }

    /** Met à jour la chaîne de recherche saisie. */
    fun setSearch(text: String) {
        // Blank input resets the search at once; any other text is only stored, and search() must
        // be called to query the server.
        if (text.isBlank()) {
            // Invalide toute recherche en vol avant d'effacer : sinon sa réponse tardive
            // réafficherait des résultats.
            searchGeneration++
            _state.update {
                // searchedQuery is set back to null so that the UI no longer shows results for an
                // old query.
                it.copy(search = text, searchResults = emptyList(), searchedQuery = null, isSearching = false)
            }
        } else {
            _state.update { it.copy(search = text) }
        }
    }

    /** Lance une recherche serveur et alimente [MailState.searchResults]. */
    suspend fun search(query: String = _state.value.search) {
        // Each call takes a new generation. A reply is applied only while that generation is still
        // the latest.
        val generation = ++searchGeneration
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searchedQuery = null, isSearching = false) }
            return
        }
        _state.update { it.copy(isSearching = true) }
        try {
            // The query is trimmed both for the request and for searchedQuery, so " foo " and
            // "foo" give the same results.
            val results = withJmap { jmap.searchEmails(query.trim()) }
            // Example: "a" runs as generation 1 and "ab" as generation 2. If the reply for "a"
            // arrives last, 1 is not 2, so it is dropped.
            if (generation == searchGeneration) {
                _state.update { it.copy(searchResults = results, searchedQuery = query.trim()) }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        } finally {
            // Seule la recherche courante reste « en cours » : sans ce garde, une requête
            // obsolète laisserait ce finally écraser l'état de la requête qui l'a remplacée.
            if (generation == searchGeneration) {
                _state.update { it.copy(isSearching = false) }
            }
        }
    }

    // Opening compose replaces any existing draft and attachments; ComposeDraft.prefill builds the
    // draft from the mode and the user's address.
    fun startCompose(mode: ComposeMode = ComposeMode.New) {
        _state.update {
            it.copy(
                composeMode = mode,
                draft = ComposeDraft.prefill(mode, it.userMailAddress),
                pendingAttachments = emptyList(),
                sendError = null,
            )
        }
    }

    /**
     * Starts a reply/forward fully loaded: when the email has no text body yet (only the
     * list preview), re-fetches the whole email so the quote covers the original message.
     * A failed fetch falls back to quoting the preview.
     */
    suspend fun startComposeFull(mode: ComposeMode) {
        // A mode without an email, or an email that already has a text body, is used as it is.
        val source = mode.email
        val hydrated =
            if (source == null || source.textBody != null) {
                mode
            } else {
                // Any fetch failure, including an unauthorized retry that fails again, turns into
                // null, so compose still opens.
                val full = try { withJmap { jmap.fetchEmail(source.id) } } catch (_: Throwable) { null }
                if (full == null) {
                    // Retries compareAndSet until no other writer changed the state in between,
                    // which has the same effect as update.
                    var curr: MailState
                    do {
                        curr = _state.value
                    } while (!_state.compareAndSet(curr, curr.copy(
                            error = "Couldn't load the original message; quoting its preview.",
                        )))
                }
                // Quotes the full message when it was fetched and the list preview otherwise,
                // keeping the same mode type.
                val quoted = full ?: source
                when (mode) {
                    is ComposeMode.Reply -> ComposeMode.Reply(quoted)
                    is ComposeMode.ReplyAll -> ComposeMode.ReplyAll(quoted)
                    is ComposeMode.Forward -> ComposeMode.Forward(quoted)
                    ComposeMode.New -> mode
                }
            }
        startCompose(hydrated)
    }

    // Applies change to whatever draft is current on each attempt. Under contention it can run
    // more than once, so it should only build a new draft.
    fun updateDraft(change: ComposeDraft.() -> ComposeDraft) {
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(
                current, current.copy(
                    draft = current.draft.change(),
                )
            ))
    }

    // Resets every compose field at once, including any running import flag and attachment error.
    fun cancelCompose() {
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(
                current, current.copy(
                    composeMode = null,
                    draft = ComposeDraft(),
                    pendingAttachments = emptyList(),
                    isImportingAttachments = false,
                    attachmentError = null,
                )
            ))
    }

    // --- compose attachments ---

    fun setImportingAttachments(on: Boolean) {
        // Lets callers set the import flag directly; importAttachments uses this flag to refuse a
        // second run at the same time.
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(current, current.copy(isImportingAttachments = on)))
    }

    /** Bytes still attachable under the 25 MB total cap, given what's already attached. */
    fun remainingAttachmentBytes(): Long {
        // 26,214,400 is 25 × 1024 × 1024. The result is recomputed from state on every call, so
        // each added attachment lowers it.
        val current = _state.value
        return 26_214_400L - current.attachmentsBytes
    }

    fun addAttachment(name: String, type: String, data: ByteArray): Boolean {
        // Example: with 1,000 bytes left, a 1,001-byte file is refused with an error, and nothing
        // is added.
        if (data.size.toLong() > remainingAttachmentBytes()) {
            var current: MailState
            do {
                current = _state.value
            } while (!_state.compareAndSet(current, current.copy(
                    error = "Attachments must total 25 MB or less.",
                )))
            return false
        }
        // The attachment gets a fresh id from newId, so removeAttachment can target one copy even
        // when two files share a name.
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(current, current.copy(
                pendingAttachments = current.pendingAttachments + PendingAttachment(
                    newId(), name, type, data
                ),
            )))
        return true
    }

    /**
     * Reads each source off the main thread and attaches it; per-file problems are
     * collected and shown together once all sources have been tried.
     */
    suspend fun importAttachments(sources: List<AttachmentSource>) {
        // Empty input does nothing, and so does a call while an import is running, so two imports
        // never overlap.
        if (sources.isEmpty() || _state.value.isImportingAttachments) return
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(current, current.copy(isImportingAttachments = true)))
        val problems = ArrayList<String>()
        try {
            for (source in sources) {
                // Reading happens on the io dispatcher. The size limit is computed per source, so
                // each file is checked against what the files before it left over.
                val bytes = withContext(io) {
                    runCatching { MailAttachmentReader.read(source.open(), remainingAttachmentBytes(), source.declaredSize) }
                }
                val failure = bytes.exceptionOrNull()
                if (failure == null) {
                    val data = bytes.getOrNull()
                    // A null result and a refusal by addAttachment both count as unreadable. A
                    // refusal also sets its own banner, which the joined message below then
                    // replaces.
                    if (data == null || !addAttachment(source.name, source.type, data)) {
                        problems.add("${source.name}: The file could not be read.")
                    }
                } else {
                    // Only a TooLarge failure keeps its own message; any other exception gets the
                    // generic text.
                    val message = (failure as? MailAttachmentReader.TooLarge)?.message
                        ?: "The file could not be read."
                    problems.add("${source.name}: $message")
                }
            }
        } finally {
            // In a finally block, so the flag is cleared even if an import is cancelled, and later
            // imports are not blocked.
            do {
                current = _state.value
            } while (!_state.compareAndSet(current, current.copy(isImportingAttachments = false)))
        }
        // All per-file problems are shown together as one banner, one line per file.
        if (problems.isNotEmpty()) {
            do {
                current = _state.value
            } while (!_state.compareAndSet(current, current.copy(
                    error = problems.joinToString("\n"),
                )))
        }
    }

    fun removeAttachment(id: String) {
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(
                current,
                current.copy(pendingAttachments = current.pendingAttachments.filterNot { item -> item.id == id })
            ))
    }

    // Validates the draft, uploads attachments, sends the message and refreshes the mailboxes.
    suspend fun send(): Boolean {
        // Reads state once, so all checks and inputs come from one consistent snapshot.
        val current = _state.value
        val mode = current.composeMode ?: return false
        val from = current.userMailAddress ?: return false
        val draft = current.draft
        val to = parseRecipients(draft.to)
        // Refuses while a send or an import is running, and also when there are no parsed To
        // recipients or the subject is blank. Every refusal returns false and changes nothing.
        if (current.isSending || current.isImportingAttachments || to.isEmpty() || draft.subject.isBlank()) return false
        // Clears any earlier banner, so a failure shown afterwards belongs to this send.
        _state.update { it.copy(isSending = true, error = null) }
        try {
            // Attachments upload one at a time, in order. If any upload fails, the catch below
            // handles it and sendEmail is never called.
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
            // The compose sheet closes only after the server accepted the message; on failure, the
            // draft and attachments stay for a retry.
            _state.update { it.copy(notice = "Message sent", composeMode = null, draft = ComposeDraft(), pendingAttachments = emptyList()) }
            // A failed refresh does not fail the send.
            _state.value.selectedMailboxId?.let { runCatching { loadEmails(it) } }
            // A failed mailbox refresh after a successful send is ignored, and the method still
            // returns true.
            runCatching { loadMailboxes() }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = message(e)) }
            return false
        } finally {
            // Always clears isSending, so a failed or cancelled send does not block the next one.
            _state.update { it.copy(isSending = false) }
        }
    }

    // Marks the blob as downloading while it runs. It returns null after showing a banner on
    // failure; cancellation propagates.
    suspend fun downloadAttachment(attachment: EmailAttachment): ByteArray? {
        _state.update { it.copy(downloadingBlobId = attachment.blobId) }
        return try {
            withJmap { jmap.downloadBlob(attachment) }
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            fail(e)
            null
        } finally {
            _state.update {
                it.copy(
                    downloadingBlobId = null,
                )
            }
        }
    }

    // The open email's id is captured before the download, so a result that arrives late can be
    // checked against what is open now.
    suspend fun previewAttachment(attachment: EmailAttachment) {
        val previewEmailId = _state.value.selectedEmail?.id
        val bytes = downloadAttachment(attachment) ?: return
        val bitmap = runCatching {
            // Decoding runs on the Default dispatcher. If the decoder throws, the bitmap becomes
            // null, the same as an undecodable image.
            withContext(Dispatchers.Default) { decodeImage(bytes) }
        }.getOrNull()

        // Only show the result if the same email is still open.
        if (
            previewEmailId != null &&
            _state.value.selectedEmail?.id == previewEmailId
        ) {
            // A null bitmap means the bytes are not an image that can be decoded, so a banner
            // replaces the preview.
            if (bitmap == null) {
                _state.update {
                    it.copy(
                        error = "Can't preview this image.",
                    )
                }
            } else {
                _state.update {
                    it.copy(preview = AttachmentPreview(attachment = attachment, image = bitmap))
                }
            }
        }
    }

    // Only hides the preview; downloaded bytes are not kept anywhere else.
    fun closePreview() {
        _state.update {
            it.copy(preview = null)
        }
    }

    // Downloads first and holds the bytes in pendingSave until the UI has a destination and calls
    // completeSave.
    suspend fun prepareSave(attachment: EmailAttachment): Boolean {
        val bytes = downloadAttachment(attachment) ?: return false

        _state.update {
            it.copy(pendingSave = PendingSave(attachment, bytes))
        }
        return true
    }

    // The pending save is taken and cleared before writing, so a second call does nothing. A null
    // writer means the user cancelled, and nothing is reported.
    suspend fun completeSave(write: (suspend (ByteArray) -> Boolean)?) {
        val pending = _state.value.pendingSave ?: return
        _state.update { it.copy(pendingSave = null) }
        if (write == null) {
            return
        }

        val saved = runCatching {
            // The write runs on the io dispatcher. A thrown exception and a false return both
            // count as failure.
            withContext(io) { write(pending.bytes) == true }
        }.getOrDefault(false)

        if (!saved) {
            // The banner names the attachment, so the user knows which file was not saved.
            _state.update { it.copy(error = "Couldn't save ${pending.attachment.displayName}.") }
        }
    }

    // Dismisses the banner; it has no effect on fatalError, sendError, bodyError or
    // attachmentError.
    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    // Dismisses a notice such as "Message sent".
    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    // Lets the UI show its own error text through the same banner.
    fun showError(text: String) {
        _state.update { it.copy(error = text) }
    }

    // Holds the keyword names, the inline image limits and the helpers that need no instance.
    companion object {
        // JMAP keywords.
        const val FLAGGED = "\$flagged"
        /**
         * Used by openEmail when it marks a message read; the leading dollar is part of the JMAP
         * keyword.
         */
        const val SEEN = "\$seen"

        // Limits for showing image attachments inline.
        private const val INLINE_MAX_BYTES = 2L * 1024 * 1024
        /**
         * Caps all inline downloads in one loadInlineImages call at 8 MiB; each single image is
         * capped at 2 MiB.
         */
        private const val INLINE_TOTAL_BYTES = 8L * 1024 * 1024
        /**
         * Only these lowercased MIME types are embedded as data URIs; other cid attachments stay
         * as normal attachments.
         */
        private val INLINE_TYPES = setOf(
            "image/png", "image/jpeg", "image/gif", "image/svg+xml",
            "image/webp", "image/avif", "image/bmp", "image/x-icon",
            "image/vnd.microsoft.icon"
        )

        /**
         * Only replies get threading headers. Forward, New, an email with no message id or a
         * missing email all give null.
         */
        fun replyContext(mode: ComposeMode): JmapClient.ReplyContext? {
            if (mode !is ComposeMode.Reply && mode !is ComposeMode.ReplyAll) return null
            val email = mode.email ?: return null
            // Only the first Message-ID of the original is used as In-Reply-To.
            val messageId = email.messageId?.firstOrNull() ?: return null
            val references = email.references.orEmpty()
            // References gets the message id appended once. Example: messageId "<a>" with
            // references ["<x>"] gives ["<x>", "<a>"], and references that already contain "<a>"
            // stay as they are.
            return JmapClient.ReplyContext(
                inReplyTo = messageId,
                references = if (messageId in references) references else references + messageId,
            )
        }

        /**
         * Builds the view model through MailViewModelFactory, passing the account stream and the
         * owner id that the init block checks.
         */
        fun factory(
            api: ApiClient,
            signedInUserId: Flow<String?>,
            ownerUserId: String,
        ): ViewModelProvider.Factory = MailViewModelFactory(api, signedInUserId, ownerUserId)

    }
}

/** CIDs referenced by `<img src="cid:…">` — subset filter before any download. */
private fun wantedCids(html: String): Set<String> =
    IMG_CID_ATTR.findAll(html)
        .map { it.groupValues[1] }
        .toSet()

/** `<img` tags only — `src=` elsewhere (`<link href>`, links) is not inlinable here. */
private val IMG_CID_ATTR = Regex("""<img\b[^>]*\bsrc\s*=\s*["']cid:([^"']+)["']""", RegexOption.IGNORE_CASE)
