package com.fenraro.app.feature.chat.compose

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.fenraro.app.feature.chat.OutboxAttachment
import com.fenraro.app.feature.chat.media.MediaClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a user-picked `content://` URI into an owned file in the app's
 * outbox directory.
 */
object AttachmentImport {

    /** Total attachment budget in bytes (25 MiB). */
    const val MAX_TOTAL_BYTES = 25L * 1024 * 1024

    /**
     * mkdirs result is ignored; the directory may already exist.
     */
    fun outboxDir(context: Context): File =
        File(context.filesDir, "outbox").apply { mkdirs() }

    /**
     * Whether [scheme]/[authority] describes a URI we're willing to read.
     * Rejects non-`content` schemes entirely and any authority belonging to
     * this app's own package family.
     */
    fun isAcceptable(scheme: String?, authority: String?, ownPackage: String): Boolean {
        // A null scheme fails equals and is rejected. Comparisons here are case-insensitive, so a
        // mixed-case scheme or authority is matched the same way.
        if (!scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) return false
        if (authority.isNullOrBlank()) return false
        return !(
            authority.equals("$ownPackage.files", ignoreCase = true) ||
                authority.startsWith("$ownPackage.", ignoreCase = true) ||
                authority.equals(ownPackage, ignoreCase = true)
            )
    }

    /**
     * Copies [uri]'s bytes into a fresh, owned outbox file and returns the
     * [OutboxAttachment] record, or throws a user-facing [IOException] for
     * any of: a refused or unreadable source, or a file larger than [budget].
     */
    suspend fun import(
        context: Context,
        uri: Uri,
        budget: Long,
    ): OutboxAttachment = withContext(Dispatchers.IO) {
        // Only ever import from a `content://` URI that isn't one of this
        // app's own providers. Checked before any ContentResolver call so a
        // rejected URI never opens a stream.
        if (!isAcceptable(uri.scheme, uri.authority, context.packageName)) {
            throw IOException("That file can't be attached.")
        }
        val resolver = context.contentResolver

        // Probe display name + size up front so an oversized pick is
        // rejected before any bytes are written.
        var displayName: String? = null
        var declaredSize: Long? = null
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) displayName = cursor.getString(nameIndex)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    declaredSize = cursor.getLong(sizeIndex)
                }
            }
        }
        // An unknown size counts as 0 and passes here. copyCapped still enforces the budget on the
        // real byte count.
        if ((declaredSize ?: 0) > budget) {
            throw IOException("Attachments must total 25 MB or less.")
        }

        // MIME is resolved from the provider first, then the display name's extension, then a
        // generic binary type, so mime is never null.
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(displayName?.substringAfterLast('.', "")?.lowercase())
            ?: "application/octet-stream"

        // A fresh UUID folder per import means two picks with the same display name never
        // overwrite each other. It also lets release remove everything for one attachment by
        // deleting that folder.
        val attachmentId = UUID.randomUUID().toString()
        val safeName = MediaClient.safeName(displayName ?: defaultName(mime, attachmentId))
        val dir = File(outboxDir(context), attachmentId).apply { mkdirs() }
        val destination = File(dir, safeName)

        val input = resolver.openInputStream(uri)
            ?: throw IOException("Couldn't read the file.")
        val written = input.use { stream ->
            FileOutputStream(destination).use { out -> copyCapped(stream, out, budget) }
        }

        OutboxAttachment(
            id = attachmentId,
            fileName = safeName,
            mimeType = mime,
            size = written,
            localPath = destination.absolutePath,
        )
    }

    /**
     * Pure copy loop: streams [input] to [out] in a fixed buffer, throwing the
     * moment the running total exceeds [limit] so an oversized/understated
     * source never gets fully materialized into the outbox.
     */
    fun copyCapped(input: java.io.InputStream, out: java.io.OutputStream, limit: Long): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        var read: Int
        // read returns -1 only at end of stream, so a 0-byte read just loops again. The limit is
        // checked before writing, so at most limit bytes ever reach out. A 64 KiB chunk that would
        // push the total past 25 MiB is never written.
        while (input.read(buffer).also { read = it } >= 0) {
            total += read
            if (total > limit) throw IOException("Attachments must total 25 MB or less.")
            out.write(buffer, 0, read)
        }
        return total
    }

    fun defaultName(mime: String, id: String): String {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        val stem = when {
            mime.startsWith("image/") -> "photo"
            mime.startsWith("video/") -> "video"
            else -> "file"
        }
        // For example, image/jpeg with id "3f2a9c1e-…" gives "photo_3f2a9c1e.jpg". The extension
        // is omitted when MimeTypeMap knows none.
        return "${stem}_${id.take(8)}" + (if (ext != null) ".$ext" else "")
    }

    /**
     * Deletes outbox entries under [dir] whose path isn't the parent directory
     * of any path in [referenced] AND that are older than [graceMs]. Returns
     * the count removed.
     */
    fun sweep(
        dir: File,
        referenced: Set<String>,
        nowMs: Long = System.currentTimeMillis(),
        graceMs: Long = 60L * 60L * 1000L,
    ): Int {
        // Each attachment lives at outbox/<attachmentId>/<name>, so the parents of referenced
        // paths are compared against the direct children of dir.
        val referencedDirs = referenced
            .mapNotNull { File(it).parentFile?.absolutePath }
            .toSet()
        var removed = 0
        dir.listFiles()?.forEach { candidate ->
            if (candidate.absolutePath in referencedDirs) return@forEach
            val age = nowMs - candidate.lastModified()
            // Entries younger than graceMs (one hour by default) are kept even when unreferenced.
            // This covers a folder created for an import whose record isn't in referenced yet.
            if (age < graceMs) return@forEach
            if (candidate.deleteRecursively()) removed++
        }
        return removed
    }

    /** Best-effort cleanup of an [OutboxAttachment]'s containing directory
     *  (the whole `outbox/<attachmentId>/` folder it was copied into). */
    fun release(attachment: OutboxAttachment) {
        // Any exception is swallowed, so a failed delete leaves the folder for sweep to collect.
        runCatching { File(attachment.localPath).parentFile?.deleteRecursively() }
    }
}
