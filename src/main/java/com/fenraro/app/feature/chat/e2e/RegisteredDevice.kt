package com.fenraro.app.feature.chat.e2e

import kotlinx.serialization.Serializable

/** The server's answer to a device registration. */
@Serializable
data class RegisteredDevice(val id: String)
