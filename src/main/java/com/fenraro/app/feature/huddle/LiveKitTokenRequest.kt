/*
 * Serializable request body naming the room, display name, channel and video choice, sent under
 * snake_case keys.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LiveKitTokenRequest(
    @SerialName("room_name") val roomName: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("with_video") val withVideo: Boolean,
)
