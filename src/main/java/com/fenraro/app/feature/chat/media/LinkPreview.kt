/*
 * Holds a link preview record that kotlinx.serialization reads and writes, with snake_case keys
 * such as image_url.
 */
package com.fenraro.app.feature.chat.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only url is required, and any other field absent from the input becomes null, or an empty id.
 */
@Serializable
data class LinkPreview(
    val id: String = "",
    val url: String,
    val title: String? = null,
    val description: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("site_name") val siteName: String? = null,
    @SerialName("fetch_status") val fetchStatus: String? = null,
)
