package com.fenraro.app.core.model

import kotlinx.serialization.Serializable

/**
 * `GET /workspaces/{id}/channels`. The channels key has no default, so a body lacking it fails to
 * decode.
 */
@Serializable
data class ChannelsResponse(
    val channels: List<Channel>,
)
