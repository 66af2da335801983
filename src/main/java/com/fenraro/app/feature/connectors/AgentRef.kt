package com.fenraro.app.feature.connectors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Lightweight agent reference.
@Serializable
data class AgentRef(
    val id: String,
    @SerialName("bot_app_id") val botAppId: String? = null,
    @SerialName("bot_name") val botName: String? = null,
    val icon: String? = null,
)
