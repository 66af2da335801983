package com.fenraro.app.feature.chat.e2e

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An encrypted DM session key as returned by the server. */
@Serializable
data class DMSessionKeyResponse(
    @SerialName("encrypted_session_key") val encryptedSessionKey: String,
    @SerialName("key_version") val keyVersion: Int = 1,
    @SerialName("wrapped_by_public_key") val wrappedByPublicKey: String? = null,
)
