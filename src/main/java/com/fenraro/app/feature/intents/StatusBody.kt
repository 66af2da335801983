package com.fenraro.app.feature.intents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of `PUT /users/me/status`; a null custom status is left out. */
@Serializable
data class StatusBody(
    val status: String,
    @SerialName("custom_status") val customStatus: String? = null,
)
