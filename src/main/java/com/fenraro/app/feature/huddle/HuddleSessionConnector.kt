package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A connector attached to the huddle session's agent. */
@Serializable
data class HuddleSessionConnector(
    @SerialName("connector_slug") val connectorSlug: String,
    @SerialName("connector_name") val connectorName: String = "",
    @SerialName("connector_icon") val connectorIcon: String = "",
)
