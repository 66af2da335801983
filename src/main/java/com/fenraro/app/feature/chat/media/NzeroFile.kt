package com.fenraro.app.feature.chat.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stored file as the server describes it (message attachments, channel files). */
@Serializable
data class NzeroFile(
    val id: String,
    val url: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("mime_type") val mimeType: String? = null,
)
