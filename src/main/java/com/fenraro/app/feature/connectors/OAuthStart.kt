/*
 * Serializable pair of a URL string and an optional state string.
 */
package com.fenraro.app.feature.connectors

import kotlinx.serialization.Serializable

/**
 * A missing state field decodes to null through its default value.
 */
@Serializable
data class OAuthStart(val url: String, val state: String? = null)
