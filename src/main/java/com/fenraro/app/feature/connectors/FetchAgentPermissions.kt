/*
 * Loads one bot's connector permissions through the view model's ApiClient, as a suspend function
 * that coroutine builders such as async accept.
 */
package com.fenraro.app.feature.connectors

import kotlinx.coroutines.CoroutineScope

internal class FetchAgentPermissions(
    private val model: ConnectorsViewModel,
    private val botId: String,
) : suspend (CoroutineScope) -> List<AgentConnectorPerm> {
    override suspend fun invoke(scope: CoroutineScope): List<AgentConnectorPerm> =
        model.api.request("GET", "/bots/$botId/connectors/", ConnectorsViewModel.PERMS)
}
