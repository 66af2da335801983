/*
 * Carries a channel name and optional channel id for kotlinx.serialization.
 */
package com.fenraro.app.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent when decoding fall back to an empty name and null id.
 */
@Serializable
data class MeetingValidation(
    @SerialName("channel_name") val channelName: String = "",
    @SerialName("channel_id") val channelId: String? = null,
)
