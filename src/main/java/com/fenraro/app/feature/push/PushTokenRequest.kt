package com.fenraro.app.feature.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Request body for registering a push token.
@Serializable
internal data class PushTokenRequest(
    val token: String,
    val platform: String,
    @SerialName("device_name") val deviceName: String,
)
