package com.fenraro.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response of GET /apps/iframe-token. */
@Serializable
data class AppAuthTokenResponse(
    val token: String,
    /** Query parameter name for the token; [AppAuthUrl] falls back to `_ppauth` when absent or blank. */
    val param: String? = null,
    @SerialName("expires_in") val expiresIn: Int? = null,
)
