package com.fenraro.app.feature.chat

/** Attachment hook for the delivery pump; does nothing. */
internal class SkipAttachmentUpload : suspend (String, OutboxAttachment, String) -> Unit {
    /**
     * Completes immediately; nothing is uploaded or recorded for the attachment.
     */
    override suspend fun invoke(localId: String, attachment: OutboxAttachment, path: String) {
    }
}
