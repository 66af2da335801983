/*
 * Serializable wrapper for a list of workspace LLM providers, empty when absent.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.Serializable

@Serializable
internal data class ProvidersResponse(
    val providers: List<WorkspaceLLMProvider> = emptyList(),
)
