/*
 * Serializable request body naming a connector to attach by `connector_slug`, with an optional
 * `bot_app_id`.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HuddleConnectorAttachRequest(
    @SerialName("connector_slug") val connectorSlug: String,
    @SerialName("bot_app_id") val botAppId: String?,
)
