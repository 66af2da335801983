/*
 * Serializes one bot record under snake_case keys; only id is required, and the others default to
 * null.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceBot(
    val id: String,
    @SerialName("bot_app_id") val botAppId: String? = null,
    @SerialName("bot_user_id") val botUserId: String? = null,
    @SerialName("bot_name") val botName: String? = null,
)
