/*
 * Loads a workspace's connectors with one GET through the view model's ApiClient.
 */
package com.fenraro.app.feature.connectors

import kotlinx.coroutines.CoroutineScope

internal class FetchWorkspaceConnectors(
    private val model: ConnectorsViewModel,
    private val workspaceId: String,
) : suspend (CoroutineScope) -> WorkspaceConnectorsResponse {
    /**
     * The response type supplies its own generated serializer, unlike the list fetches that use
     * ConnectorsViewModel constants.
     */
    override suspend fun invoke(scope: CoroutineScope): WorkspaceConnectorsResponse =
        model.api.request(
            "GET",
            "/workspaces/$workspaceId/connectors/",
            WorkspaceConnectorsResponse.serializer(),
        )
}
