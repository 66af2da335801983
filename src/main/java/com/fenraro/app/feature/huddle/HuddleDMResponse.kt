/*
 * Serializable response that holds a single required string id.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.Serializable

@Serializable
data class HuddleDMResponse(
    val id: String,
)
