package com.fenraro.app.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One registered passkey, as `GET /auth/passkeys/` lists it. */
@Serializable
data class PasskeyCredential(
    val id: String,
    val name: String = "",
    val created: String = "",
    @SerialName("last_used_at") val lastUsedAt: String? = null,
)
