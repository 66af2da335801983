package com.fenraro.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The token pair the auth endpoints return; Matrix credentials ride along when the server has them. */
@Serializable
data class AuthTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val matrix: MatrixCredentials? = null,
)

/** Login, register, OAuth exchange and refresh answer with the tokens and the user. */
@Serializable
data class AuthResponse(val tokens: AuthTokens, val user: User)
