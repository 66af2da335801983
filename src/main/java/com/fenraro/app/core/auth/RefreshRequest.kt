/*
 * Serializable request body holding a single refresh token, written under the key refresh_token.
 */
package com.fenraro.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
