package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A personal LLM provider with its connection and available models. */
@Serializable
data class PersonalLLMProvider(
    @SerialName("connector_slug") val connectorSlug: String,
    val name: String = "",
    @SerialName("icon_emoji") val iconEmoji: String = "",
    @SerialName("connection_id") val connectionId: String = "",
    val models: List<String> = emptyList(),
)
