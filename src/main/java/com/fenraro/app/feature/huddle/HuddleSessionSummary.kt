/*
 * Holds one huddle session record decoded from JSON with snake_case keys, and derives a live flag,
 * a direct-chat flag and a start time in epoch milliseconds.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding needs just that key and fills every absent field with its
 * default.
 */
@Serializable
data class HuddleSessionSummary(
    val id: String,
    val channel: String? = null,
    @SerialName("channel_name") val channelName: String = "",
    @SerialName("channel_type") val channelType: String = "",
    @SerialName("channel_is_meeting") val channelIsMeeting: Boolean = false,
    @SerialName("participant_names") val participantNames: List<String> = emptyList(),
    @SerialName("started_by") val startedBy: String? = null,
    @SerialName("started_by_name") val startedByName: String = "",
    val title: String = "",
    @SerialName("with_video") val withVideo: Boolean = false,
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("participant_count") val participantCount: Int = 0,
    @SerialName("chat_message_count") val chatMessageCount: Int = 0,
) {
    /**
     * An absent ended_at key also decodes to null, so such a session counts as live.
     */
    val isLive: Boolean get() = endedAt == null
    /**
     * The match is exact and case-sensitive against the two values "dm" and "group_dm".
     */
    val isDirect: Boolean get() = channelType == "dm" || channelType == "group_dm"
    /**
     * Yields 0 whenever MeetingLabels.parseInstant returns null for startedAt.
     */
    val startedAtMillis: Long
        get() = MeetingLabels.parseInstant(startedAt)?.toEpochMilli() ?: 0L
}
