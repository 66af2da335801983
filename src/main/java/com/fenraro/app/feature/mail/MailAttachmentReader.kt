package com.fenraro.app.feature.mail

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Stops at the active limit before writing past it, so malformed metadata cannot
 * force memory beyond the cap being enforced.
 */
object MailAttachmentReader {
    const val MAX_TOTAL_BYTES: Long = 25L * 1024 * 1024

    class TooLarge : IOException("Attachments must total 25 MB or less.")

    @Throws(IOException::class)
    fun read(input: InputStream, maxBytes: Long, declaredSize: Long? = null): ByteArray {
        /**
         * Rejects before reading when the declared size already exceeds the cap, so oversized
         * attachments never stream.
         */
        if (maxBytes < 0 || (declaredSize != null && declaredSize > maxBytes)) {
            throw TooLarge()
        }
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        /**
         * The stream is closed on every exit, including TooLarge.
         */
        input.use { source ->
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                // Checked before writing, so the buffer never holds more than maxBytes; exactly
                // maxBytes is accepted.
                if (output.size() + read > maxBytes) throw TooLarge()
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }
}
