/*
 * Fetches the connection list with a GET through the view model's ApiClient, decoded with
 * ConnectorsViewModel.CONNS.
 */
package com.fenraro.app.feature.connectors

import kotlinx.coroutines.CoroutineScope

internal class FetchConnections(
    private val model: ConnectorsViewModel,
) : suspend (CoroutineScope) -> List<UserConnection> {
    override suspend fun invoke(scope: CoroutineScope): List<UserConnection> =
        model.api.request("GET", "/connectors/connections/", ConnectorsViewModel.CONNS)
}
