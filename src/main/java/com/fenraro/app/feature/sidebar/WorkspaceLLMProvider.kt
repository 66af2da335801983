/*
 * Serializable provider record keyed by slug; absent name, models or has_key fall back to empty or
 * false.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceLLMProvider(
    val slug: String,
    val name: String = "",
    val models: List<String> = emptyList(),
    @SerialName("has_key") val hasKey: Boolean = false,
)
