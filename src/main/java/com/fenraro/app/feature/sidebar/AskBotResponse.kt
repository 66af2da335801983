/*
 * Decodes JSON with a required channel_id; message_id and bot_name are null when the keys are
 * missing.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskBotResponse(
    @SerialName("channel_id") val channelId: String,
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("bot_name") val botName: String? = null,
)
