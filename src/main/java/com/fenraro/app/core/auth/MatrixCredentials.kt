package com.fenraro.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Matrix per-user credentials. Field names follow the backend JSON
 * (`matrix_user_id`, `matrix_access_token`, …).
 */
@Serializable
data class MatrixCredentials(
    @SerialName("matrix_user_id") val userId: String,
    @SerialName("matrix_access_token") val accessToken: String,
    @SerialName("matrix_device_id") val deviceId: String = "",
    @SerialName("matrix_homeserver_url") val homeserverUrl: String = "",
)
