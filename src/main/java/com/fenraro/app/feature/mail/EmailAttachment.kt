/*
 * Holds one mail attachment's blob id, MIME type, optional name, size and Content-ID, plus display
 * helpers.
 */
package com.fenraro.app.feature.mail

data class EmailAttachment(
    val blobId: String,
    val type: String,
    val name: String?,
    val size: Long,
    val cid: String? = null, // Content-ID for inline CID references
) {
    /**
     * A null, empty or whitespace-only name falls back to "Attachment".
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: "Attachment"

    val isImage: Boolean get() = type.lowercase().startsWith("image/")
}
