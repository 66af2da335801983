package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A connector that can be attached in a huddle: slug, display name,
 * icon, and whether it is already attached.
 */
@Serializable
data class HuddleAvailableConnector(
    @SerialName("connection_id") val connectionId: String,
    @SerialName("connector_slug") val connectorSlug: String = "",
    @SerialName("connector_name") val connectorName: String = "",
    @SerialName("connector_icon") val connectorIcon: String = "",
    @SerialName("already_attached") val alreadyAttached: Boolean = false,
)
