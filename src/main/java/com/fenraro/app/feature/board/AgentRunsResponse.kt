/*
 * Decodes a JSON object whose agent_runs array fills agentRuns, or leaves it empty when that key
 * is missing.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentRunsResponse(
    @SerialName("agent_runs") val agentRuns: List<BoardTaskAgentRun> = emptyList(),
)
