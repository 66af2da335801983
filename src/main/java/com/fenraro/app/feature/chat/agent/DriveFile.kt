package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A file in an agent's drive. */
@Serializable
data class DriveFile(
    val id: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("uploaded_by_name") val uploadedByName: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
    val url: String? = null,
    @SerialName("mime_type") val mimeType: String? = null,
)

/** `GET /workspaces/{ws}/drives/{d}/files/`. */
@Serializable
data class DriveFilesResponse(val files: List<DriveFile> = emptyList())
