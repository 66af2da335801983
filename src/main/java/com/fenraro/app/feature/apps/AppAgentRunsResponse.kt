/*
 * Decodes a response's agent_runs array; if the key is absent, the list is empty.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppAgentRunsResponse(
    @SerialName("agent_runs")
    val agentRuns: List<AppAgentRun> = emptyList(),
)
