package com.fenraro.app.feature.chat

import kotlinx.serialization.Serializable

/**
 * One file queued for sending. [localPath] is the on-disk copy.
 */
@Serializable
data class OutboxAttachment(
    val id: String,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val localPath: String,
    val uploaded: Boolean = false,
    val userMessage: String? = null,
) {
    /**
     * True only for a MIME type with the "image/" prefix, so an empty or case-different type
     * counts as not an image.
     */
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
