package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One earlier conversation with an agent in a channel. */
@Serializable
data class BotSession(
    val id: String,
    val title: String? = null,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
)
