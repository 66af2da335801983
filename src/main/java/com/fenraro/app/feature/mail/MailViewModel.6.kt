package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MailViewModel(
    private val jmap: JmapClient,
) : ViewModel() {

    /**
     * Random ids keep two attachments with the same name apart, so removeAttachment drops only the
     * intended one.
     */
    private val newId: () -> String = { UUID.randomUUID().toString() }

    private val io: CoroutineDispatcher = Dispatchers.IO

    private val _state = MutableStateFlow(
        MailState(folders = defaultMailFolders())
    )
    val state: StateFlow<MailState> = _state.asStateFlow()

    /**
     * Opens the composer for a new message or a reply/reply-all/forward of an email,
     * prefilling the draft.
     */
    fun startCompose(mode: ComposeMode) {
        val (to, cc, subject, quoted) = when (mode) {
            is ComposeMode.Reply ->
                Quad("Reply ${mode.email.from.email}", "", replySubject(mode.email.subject), mode.email)
            is ComposeMode.ReplyAll -> Quad(
                "Reply all ${mode.email.from.email}" +
                    if (mode.email.cc.isNotEmpty()) " & ${mode.email.cc.size} others" else "",
                mode.email.cc.joinToString(", ") { participant -> participant.email },
                replySubject(mode.email.subject),
                mode.email
            )
            is ComposeMode.Forward ->
                Quad("Forward: ${mode.email.subject}", "", forwardSubject(mode.email.subject), mode.email)
            // New has no email to quote, so the body starts empty.
            ComposeMode.New -> Quad("New: ", "", "", null)
        }
        var draft: ComposeDraft
        var current: MailState
        // The loop retries until no other update lands between reading and writing the state, so a
        // concurrent change is never overwritten. The draft is rebuilt on each attempt.
        do {
            current = _state.value
            draft = ComposeDraft(
                to = to,
                cc = cc,
                subject = subject,
                body = quoted?.quoteBlock().orEmpty()
            )
        } while (!_state.compareAndSet(
                current, current.copy(
                    composeMode = mode,
                    draft = draft,
                )
            ))
    }

    /**
     * Starts a reply/forward fully loaded: when the email has no text body yet (only the
     * list preview), re-fetches the whole email so the quote covers the original message.
     * A failed fetch falls back to quoting the preview.
     */
    suspend fun startComposeFull(mode: ComposeMode) {
        val source = mode.email
        val hydrated =
            if (source == null || source.textBody != null) {
                mode
            } else {
                // Any failure from the fetch becomes null, and the preview is quoted instead.
                val full = try { withJmap { jmap.fetchEmail(source.id) } } catch (_: Throwable) { null }
                if (full == null) {
                    var curr: MailState
                    do {
                        curr = _state.value
                    } while (!_state.compareAndSet(curr, curr.copy(
                            error = "Couldn't load the original message; quoting its preview.",
                        )))
                }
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

    /**
     * The change lambda can run more than once when the compare-and-set retries, so it should only
     * compute a new draft and do nothing else.
     */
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

    /**
     * Closing the composer clears the draft, pending attachments, the import flag and the
     * attachment error together, so the next compose starts empty.
     */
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
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(current, current.copy(isImportingAttachments = on)))
    }

    /** Bytes still attachable under the 25 MB total cap, given what's already attached. */
    fun remainingAttachmentBytes(): Long {
        val current = _state.value
        // 26,214,400 is 25 × 1024 × 1024. The result is negative once attachments already exceed
        // the cap.
        return 26_214_400L - current.attachmentsBytes
    }

    fun addAttachment(name: String, type: String, data: ByteArray): Boolean {
        // The size is widened to Long to match the remaining byte count.
        if (data.size.toLong() > remainingAttachmentBytes()) {
            var current: MailState
            do {
                current = _state.value
            } while (!_state.compareAndSet(current, current.copy(
                    error = "Attachments must total 25 MB or less.",
                )))
            return false
        }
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
        // An empty list does nothing. A call made while an import is already running is ignored
        // rather than queued.
        if (sources.isEmpty() || _state.value.isImportingAttachments) return
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(current, current.copy(isImportingAttachments = true)))
        val problems = ArrayList<String>()
        try {
            for (source in sources) {
                val bytes = withContext(io) {
                    // The limit is recomputed for each source, so files read earlier shrink the
                    // budget for later ones.
                    runCatching { MailAttachmentReader.read(source, remainingAttachmentBytes()) }
                }
                val failure = bytes.exceptionOrNull()
                if (failure == null) {
                    val data = bytes.getOrNull()
                    // addAttachment can still refuse the data if the budget shrank after the read.
                    // It sets its own error, which the combined problems message replaces at the
                    // end.
                    if (data == null || !addAttachment(source.name, source.type, data)) {
                        problems.add("${source.name}: The file could not be read.")
                    }
                } else {
                    val message = (failure as? MailAttachmentReader.TooLarge)?.message
                        ?: "The file could not be read."
                    problems.add("${source.name}: $message")
                }
            }
        } finally {
            do {
                current = _state.value
            } while (!_state.compareAndSet(current, current.copy(isImportingAttachments = false)))
        }
        // The problems are reported once, after every source has been tried, as one error with a
        // line per file.
        if (problems.isNotEmpty()) {
            do {
                current = _state.value
            } while (!_state.compareAndSet(current, current.copy(
                    error = problems.joinToString("\n"),
                )))
        }
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    fun removeAttachment(id: String) {
        var current: MailState
        do {
            current = _state.value
        } while (!_state.compareAndSet(
                current,
                current.copy(pendingAttachments = current.pendingAttachments.filterNot { item -> item.id == id })
            ))
    }

}
