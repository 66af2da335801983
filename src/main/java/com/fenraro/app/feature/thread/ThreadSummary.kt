/*
 * Describes one thread for kotlinx.serialization, with each @SerialName mapping a snake_case JSON
 * key onto its camelCase property.
 */
package com.fenraro.app.feature.thread

import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.UserBrief
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, channel_id and parent_message must be present; a missing channel_name or latest_reply
 * decodes as null, missing counts as 0, and missing participants as empty.
 */
@Serializable
data class ThreadSummary(
    val id: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("channel_name") val channelName: String? = null,
    @SerialName("parent_message") val parentMessage: Message,
    @SerialName("latest_reply") val latestReply: Message? = null,
    @SerialName("reply_count") val replyCount: Int = 0,
    @SerialName("unread_count") val unreadCount: Int = 0,
    val participants: List<UserBrief> = emptyList(),
)
