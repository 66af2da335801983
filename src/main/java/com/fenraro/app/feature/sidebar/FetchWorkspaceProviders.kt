package com.fenraro.app.feature.sidebar

import kotlinx.coroutines.CoroutineScope

/**
 * Fetch workspace-scoped LLM providers for the create-bot sheet.
 *
 * Path: `/workspaces/{workspaceId}/llm-providers`.
 *
 * Returns an empty list on any failure.
 */
internal class FetchWorkspaceProviders(
    private val model: CreateAgentViewModel,
) : suspend (CoroutineScope) -> List<WorkspaceLLMProvider> {
    /**
     * The scope is unused; the request suspends in whichever coroutine calls invoke.
     */
    override suspend fun invoke(scope: CoroutineScope): List<WorkspaceLLMProvider> =
        runCatching {
            // Any thrown failure yields an empty list, so an error and a workspace with no
            // providers look alike.
            model.api.request(
                method = "GET",
                path = "/workspaces/${model.workspaceId}/llm-providers",
                deserializer = ProvidersResponse.serializer(),
            ).providers
        }.getOrDefault(emptyList())
}
