package com.fenraro.app.feature.sidebar

import kotlinx.coroutines.CoroutineScope

/**
 * Fetch Personal-tier LLM providers for the create-bot sheet.
 *
 * Path: `GET /connectors/llm-models/`.
 *
 * Returns an empty list on any failure.
 */
internal class FetchPersonalProviders(
    private val model: CreateAgentViewModel,
) : suspend (CoroutineScope) -> List<PersonalLLMProvider> {
    /**
     * Unlike the workspace fetches, this path has no workspace id, so every workspace gets the
     * same result.
     */
    override suspend fun invoke(scope: CoroutineScope): List<PersonalLLMProvider> =
        runCatching {
            // Any failure collapses to an empty list.
            model.api.request(
                method = "GET",
                path = "/connectors/llm-models/",
                deserializer = PersonalProvidersResponse.serializer(),
            ).providers
        }.getOrDefault(emptyList())
}
