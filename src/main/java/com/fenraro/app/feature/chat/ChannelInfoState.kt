/*
 * Immutable channel info snapshot; members stays null until the first load attempt.
 */
package com.fenraro.app.feature.chat

data class ChannelInfoState(
    val topic: String = "",
    val description: String = "",
    val members: List<ChannelMemberInfo>? = null,
    val error: String? = null,
    val left: Boolean = false,
)
