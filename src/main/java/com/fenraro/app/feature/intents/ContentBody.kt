/*
 * Wraps a single content string as a kotlinx.serialization object with one field.
 */
package com.fenraro.app.feature.intents

import kotlinx.serialization.Serializable

@Serializable
data class ContentBody(val content: String)
