package com.fenraro.app.feature.sidebar

import kotlinx.serialization.Serializable

/**
 * Request payload for creating a channel.
 */
@Serializable
internal data class CreateChannelRequest(
    val name: String,
    val description: String?,
    val type: String,
)
