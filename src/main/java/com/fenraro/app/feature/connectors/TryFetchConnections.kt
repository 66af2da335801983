/*
 * Runs the same GET as FetchConnections, but runCatching turns any thrown failure into a failed
 * Result instead of propagating it.
 */
package com.fenraro.app.feature.connectors

import kotlinx.coroutines.CoroutineScope

internal class TryFetchConnections(
    private val model: ConnectorsViewModel,
) : suspend (CoroutineScope) -> Result<List<UserConnection>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<UserConnection>> =
        runCatching { model.api.request("GET", "/connectors/connections/", ConnectorsViewModel.CONNS) }
}
