/*
 * Loads the connector definitions with a GET on the connectors root; runCatching turns a thrown
 * failure into a failed Result.
 */
package com.fenraro.app.feature.connectors

import kotlinx.coroutines.CoroutineScope

internal class TryFetchDefinitions(
    private val model: ConnectorsViewModel,
) : suspend (CoroutineScope) -> Result<List<ConnectorDefinition>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<ConnectorDefinition>> =
        runCatching { model.api.request("GET", "/connectors/", ConnectorsViewModel.DEFS) }
}
