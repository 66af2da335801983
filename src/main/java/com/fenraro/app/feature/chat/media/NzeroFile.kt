package com.fenraro.app.feature.chat.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A file as the server lists it: on a message, in a channel's shared files. */
@Serializable
data class NzeroFile(
    val id: String = "",
    val url: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("file_name") val fileName: String = "",
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("uploaded_by_name") val uploadedByName: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
)
