/*
 * Maps a JSON preview_url key to previewUrl, which defaults to null when the key is absent.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PreviewUrlResponse(
    @SerialName("preview_url") val previewUrl: String? = null
)
