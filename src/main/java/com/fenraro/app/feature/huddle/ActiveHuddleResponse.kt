/*
 * Describes an active huddle as read from JSON, mapping each snake_case key to a Kotlin property.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a key that is missing or null decodes to null
 * rather than failing.
 */
@Serializable
data class ActiveHuddleResponse(
    @SerialName("channel_id") val channelId: String? = null,
    @SerialName("room_name") val roomName: String? = null,
    @SerialName("caller_name") val callerName: String? = null,
    @SerialName("channel_label") val channelLabel: String? = null,
    @SerialName("channel_type") val channelType: String? = null,
    @SerialName("is_group") val isGroup: Boolean? = null,
    @SerialName("with_video") val withVideo: Boolean? = null,
    @SerialName("started_at") val startedAt: Double? = null,
    @SerialName("started_by") val startedBy: String? = null,
)
