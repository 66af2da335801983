/*
 * Holds one connector permission record decoded from snake_case keys, with a required id and
 * optional display and connection details.
 */
package com.fenraro.app.feature.connectors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, while any other missing key falls back to null.
 */
@Serializable
data class AgentConnectorPerm(
    val id: String,
    @SerialName("connector_name")  val connectorName: String? = null,
    @SerialName("connector_slug")  val connectorSlug: String? = null,
    @SerialName("icon_emoji")      val iconEmoji: String? = null,
    @SerialName("connection_id")   val connectionId: String? = null,
    @SerialName("granted_by_name") val grantedByName: String? = null
)
