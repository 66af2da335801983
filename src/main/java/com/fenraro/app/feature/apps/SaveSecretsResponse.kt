/*
 * Carries a saved count and optional message, both defaulting when absent.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization falls back to these defaults for missing fields.
 */
@Serializable
data class SaveSecretsResponse(
    val saved: Int = 0,
    val message: String? = null,
)
