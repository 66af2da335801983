package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MailViewModel(
    private val jmap: JmapClient
) : ViewModel() {

    companion object {
        /**
         * 2 MiB, i.e. 2,097,152 bytes per image; 8 MiB across all messages of one call.
         */
        private const val INLINE_IMAGE_MAX_BYTES = 2L * 1024 * 1024
        private const val HEADER_BUDGET_BYTES = 8L * 1024 * 1024

        private val INLINE_TYPES = setOf(
            "image/png", "image/jpeg", "image/gif", "image/svg+xml",
            "image/webp", "image/avif", "image/bmp", "image/x-icon",
            "image/vnd.microsoft.icon"
        )
    }

    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    fun closeEmail() {
        _state.update { it.copy(openedEmail = null, thread = emptyList(), bodyError = null) }
    }

    internal suspend fun loadInlineImages(messages: List<Email>) {
        // Download budget shared by all messages of one call.
        var budget = HEADER_BUDGET_BYTES
        for (mail in messages) {
            // Messages already holding an entry are skipped, even an empty one, so each is fetched
            // once. Messages with no cid references store nothing and are rescanned on the next
            // call.
            if (mail.id in _state.value.inlineImages) continue
            val html: String = mail.bodyHtml ?: continue
            // Regex scanning of large HTML runs off the caller's dispatcher.
            val cids = withContext(Dispatchers.Default) { wantedCids(html) }
            if (cids.isEmpty()) continue
            val found = LinkedHashMap<String, String>()
            for (attachment in mail.attachments ?: emptyList()) {
                val cid = attachment.cid ?: continue
                val mime = attachment.type.lowercase()
                if (cid !in cids || mime !in INLINE_TYPES) continue
                // Both limits are checked against the declared size before downloading. The budget
                // is then reduced by the bytes actually received.
                if (attachment.size > INLINE_IMAGE_MAX_BYTES ||
                    attachment.size > budget) continue
                // A failed download drops only that image; the rest of the message still loads.
                val bytes = runCatching {
                    withJmap { jmap.downloadBlob(attachment, INLINE_IMAGE_MAX_BYTES) }
                }.getOrNull() ?: continue
                // The MIME type is the lowercased one, so a PNG becomes "data:image/png;base64,…".
                found[cid] = "data:$mime;base64," +
                    Base64.getEncoder().encodeToString(bytes)
                budget -= bytes.size
            }
            _state.update {
                it.copy(inlineImages = it.inlineImages + (mail.id to found))
            }
        }
    }

    suspend fun toggleRead(email: Email) {
        val target: Boolean = !email.isRead
        // The server change comes first; if it fails, local state stays untouched.
        try {
            withJmap { jmap.setSeen(email.id, target) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e); return
        }
        try {
            patchEmail(email.id) { it.withKeyword("\$seen", target) }
            // A failed mailbox refresh is ignored; the seen flag is already patched locally.
            runCatching { loadMailboxes() }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        }
    }

    suspend fun toggleFlag(email: Email) {
        val target: Boolean = !email.isFlagged
        try {
            withJmap { jmap.setFlagged(email.id, target) }
            // Runs only after the server accepted the change.
            patchEmail(email.id) { it.withKeyword(Email.KW_FLAGGED, target) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        }
    }
}

/** CIDs referenced by `<img src="cid:…">` — subset filter before any download. */
private fun wantedCids(html: String): Set<String> =
    IMG_CID_ATTR.findAll(html)
        .map { it.groupValues[1] }
        .toSet()

/** `<img` tags only — `src=` elsewhere (`<link href>`, links) is not inlinable here. */
private val IMG_CID_ATTR = Regex("""<img\b[^>]*\bsrc\s*=\s*["']cid:([^"']+)["']""", RegexOption.IGNORE_CASE)
