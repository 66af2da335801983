package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The author of a message, as embedded in it. */
@Serializable
data class UserBrief(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_bot") val isBot: Boolean? = null,
)

/** One user's emoji reaction on a message (`reaction.add` carries the same fields). */
@Serializable
data class Reaction(
    val id: String,
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("user_id") val userId: String,
    val emoji: String,
)
