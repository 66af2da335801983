package com.fenraro.app.feature.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `GET /channels/{id}/members`. */
@Serializable
data class ChannelMembersResponse(val members: List<ChannelMemberInfo> = emptyList())

/** One member of a channel. */
@Serializable
data class ChannelMemberInfo(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String = "",
    val role: String? = null,
)
