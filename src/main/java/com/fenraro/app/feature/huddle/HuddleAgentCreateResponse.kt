package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response body returned when creating a Huddle agent. */
@Serializable
internal data class HuddleAgentCreateResponse(
    val id: String,
    @SerialName("bot_user_id") val botUserId: String? = null,
)
