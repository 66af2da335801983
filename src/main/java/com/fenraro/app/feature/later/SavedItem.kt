package com.fenraro.app.feature.later

import com.fenraro.app.core.model.Message
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A personal save of a message.
 */
@Serializable
data class SavedItem(
    val id: String,
    @SerialName("message_id")
    val messageId: String,
    @SerialName("channel_id")
    val channelId: String,
    @SerialName("channel_name")
    val channelName: String? = null,
    @SerialName("channel_type")
    val channelType: String? = null,
    val message: Message,
    val status: String = SavedStatus.IN_PROGRESS.wire,
    val note: String? = null,
    @SerialName("reminder_at")
    val reminderAt: String? = null,
    val created: String? = null,
    val modified: String? = null,
) {
    /** True when the channel is a direct or group direct message. */
    val isDirect: Boolean get() = channelType == "dm" || channelType == "group_dm"
}
