package com.fenraro.app.feature.sidebar

/** A selectable provider with its models. */
data class ProviderOption(
    val id: String,
    val label: String,
    val models: List<String>,
    /** Connection ID of the provider, if it has one. */
    val connectionId: String? = null,
)
