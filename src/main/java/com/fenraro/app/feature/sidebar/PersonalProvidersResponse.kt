/*
 * Serializable holder of personal providers; a missing providers field decodes as an empty list.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.Serializable

@Serializable
internal data class PersonalProvidersResponse(
    val providers: List<PersonalLLMProvider> = emptyList(),
)
