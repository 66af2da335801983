package com.fenraro.app.feature.sidebar

import kotlinx.coroutines.CoroutineScope

/**
 * Fetch the list of registered LLM model names for the create-bot form.
 *
 * Path: `/workspaces/{workspaceId}/bots/models/`.
 *
 * Returns an empty list on any failure so the dialog can still render.
 */
internal class FetchModelNames(
    private val model: CreateAgentViewModel,
) : suspend (CoroutineScope) -> List<String> {
    /**
     * The scope parameter is never used; the request runs in the caller's coroutine context.
     */
    override suspend fun invoke(scope: CoroutineScope): List<String> =
        runCatching {
            // Any failure, including network, status or parse errors, becomes an empty list, so no
            // error reaches the dialog.
            model.api.request(
                method = "GET",
                path = "/workspaces/${model.workspaceId}/bots/models/",
                deserializer = ModelsResponse.serializer(),
            ).models
        }.getOrDefault(emptyList())
}
