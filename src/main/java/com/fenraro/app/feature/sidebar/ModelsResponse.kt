package com.fenraro.app.feature.sidebar

import kotlinx.serialization.Serializable

/** Response carrying the list of available model names. */
@Serializable
internal data class ModelsResponse(val models: List<String> = emptyList())
