/*
 * Serializable connectors listing; a missing `attached` or `available` key decodes as an empty
 * list.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.Serializable

@Serializable
data class HuddleConnectorsResponse(
    val attached: List<HuddleSessionConnector> = emptyList(),
    val available: List<HuddleAvailableConnector> = emptyList(),
)
