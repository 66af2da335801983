/*
 * Holds one bot entry decoded from JSON whose keys use snake_case names.
 */
package com.fenraro.app.feature.studio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still decode.
 */
@Serializable
data class StudioBot(
    val id: String? = null,
    @SerialName("bot_user_id") val botUserId: String? = null,
    @SerialName("bot_app_id") val botAppId: String? = null,
    @SerialName("bot_name") val botName: String? = null,
)
