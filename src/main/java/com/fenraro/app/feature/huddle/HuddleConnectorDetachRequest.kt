/*
 * Serializable body naming, by `connector_slug` alone, the connector to detach.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HuddleConnectorDetachRequest(
    @SerialName("connector_slug") val connectorSlug: String,
)
