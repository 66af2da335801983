/*
 * Holds a decoded reply that carries a log access token.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only token is required; any missing snake_case field, such as expires_in, decodes to null.
 */
@Serializable
data class AppLogTokenResponse(
    val token: String,
    @SerialName("expires_in") val expiresIn: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("stream_url") val streamUrl: String? = null,
    val curl: String? = null,
)
