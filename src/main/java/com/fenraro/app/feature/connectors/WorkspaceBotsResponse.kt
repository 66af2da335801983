package com.fenraro.app.feature.connectors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The workspace's agents, as the connectors page lists them. */
@Serializable
data class WorkspaceBotsResponse(
    @SerialName("workspace_bots") val workspaceBots: List<AgentRef> = emptyList(),
)
