/*
 * Holds a forward result: forwarded items as raw JSON, skipped ones as strings.
 */
package com.fenraro.app.feature.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Defaults let absent fields decode as empty lists.
 */
@Serializable
internal data class ForwardResponse(
    val forwarded: List<JsonElement> = emptyList(),
    val skipped: List<String> = emptyList(),
)
