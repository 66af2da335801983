package com.fenraro.app.feature.mail

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MailViewModel internal constructor(
    private val api: ApiClient,
    private val jmap: JmapClient,
    private val ownerUserId: String,
    private val io: CoroutineDispatcher,
    private val decodeImage: (ByteArray) -> Bitmap?,
) : ViewModel() {

    private val _state = MutableStateFlow(MailState())

    suspend fun downloadAttachment(attachment: EmailAttachment): ByteArray? {
        // Only one blob id is tracked, so overlapping downloads clear each other's pending marker
        // when either finishes.
        _state.update { it.copy(pendingAttachmentBlobId = attachment.blobId) }
        return try {
            withJmap { jmap.downloadBlob(attachment) }
        } catch (e: Exception) {
            // withJmap may surface coroutine cancellation here; rethrowing keeps cancellation from
            // being reported as a failure and from returning null to callers.
            if (e is CancellationException) {
                throw e
            }
            fail(e)
            null
        } finally {
            _state.update {
                it.copy(
                    pendingAttachmentBlobId = null,
                )
            }
        }
    }

    suspend fun previewAttachment(attachment: EmailAttachment) {
        // Captured before the download suspends, so the result can be matched against whichever
        // email is open when the bytes arrive.
        val previewEmailId = _state.value.selectedEmail?.id
        val bytes = downloadAttachment(attachment) ?: return
        val bitmap = runCatching {
            // Decoding runs off the caller's thread; a throwing decoder is treated the same as one
            // returning null.
            withContext(Dispatchers.Default) { decodeImage(bytes) }
        }.getOrNull()

        // Only show the result if the same email is still open.
        if (
            previewEmailId != null &&
            _state.value.selectedEmail?.id == previewEmailId
        ) {
            if (bitmap == null) {
                _state.update {
                    it.copy(
                        error = "Can't preview this image.",
                    )
                }
            } else {
                _state.update {
                    it.copy(imagePreview = AttachmentPreview(attachment = attachment, bitmap = bitmap))
                }
            }
        }
    }

    fun closePreview() {
        _state.update {
            it.copy(imagePreview = null)
        }
    }

    suspend fun prepareSave(attachment: EmailAttachment): Boolean {
        val bytes = downloadAttachment(attachment) ?: return false

        _state.update {
            it.copy(pendingSave = PendingSave(attachment, bytes))
        }
        return true
    }

    suspend fun completeSave(write: (suspend (ByteArray) -> Boolean)?) {
        val pending = _state.value.pendingSave ?: return
        // The pending save is cleared before writing, so a second call finds nothing and returns
        // without writing the bytes twice.
        _state.update { it.copy(pendingSave = null) }
        // A null writer cancels the save: the bytes are dropped with no error shown.
        if (write == null) {
            return
        }

        val saved = runCatching {
            // Any exception from the writer or the dispatcher counts as not saved and produces the
            // error message.
            withContext(io) { write(pending.bytes) == true }
        }.getOrDefault(false)

        if (!saved) {
            _state.update { it.copy(error = "Couldn't save ${pending.attachment.displayName}.") }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    fun showError(text: String) {
        _state.update { it.copy(error = text) }
    }

    companion object {
        fun replyContext(mode: ComposeMode): JmapClient.ReplyContext? {
            // Only replies carry threading headers; other compose modes, or an email without a
            // Message-ID, get no context.
            if (mode !is ComposeMode.Reply && mode !is ComposeMode.ReplyAll) return null
            val email = mode.email ?: return null
            val messageId = email.messageId?.firstOrNull() ?: return null
            val references = email.references.orEmpty()
            return JmapClient.ReplyContext(
                inReplyTo = messageId,
                references = if (messageId in references) references else references + messageId,
            )
        }

        fun factory(
            api: ApiClient,
            signedInUserId: Flow<String?>,
            ownerUserId: String,
        ): ViewModelProvider.Factory = MailViewModelFactory(api, signedInUserId, ownerUserId)

    }
}
