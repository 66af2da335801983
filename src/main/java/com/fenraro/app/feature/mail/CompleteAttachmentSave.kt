package com.fenraro.app.feature.mail

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract

/** Writes one attachment to the SAF destination; removes the document again if writing failed. */
private fun saveAttachment(
    resolver: ContentResolver,
    target: Uri,
    bytes: ByteArray
): Boolean {
    val ok =
        runCatching {
            // Mode "wt" truncates existing content; a null stream counts as failure.
            resolver.openOutputStream(target, "wt")?.use { stream -> stream.write(bytes) } !=
                null
        }.getOrDefault(false)
    // A failed write deletes the target so no partial file stays behind.
    if (!ok) {
        // Errors from the deletion itself are swallowed; the result stays false.
        runCatching { DocumentsContract.deleteDocument(resolver, target) }
    }
    return ok
}

/** Reports the SAF picker result; passes no saver when no destination was picked. */
internal class CompleteAttachmentSave(
    private val uri: Uri?,
    private val resolver: ContentResolver
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        val dest = uri
        // A null saver tells completeSave that the picker was cancelled.
        val saver: (suspend (ByteArray) -> Boolean)? =
            if (dest != null) {
                { bytes -> saveAttachment(resolver, dest, bytes) }
            } else {
                null
            }
        model.completeSave(saver)
    }
}
