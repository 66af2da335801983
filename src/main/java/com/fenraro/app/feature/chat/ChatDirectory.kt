package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.feature.chat.text.ChannelLabel

/** The workspace's channels, members and DMs as a conversation needs them (names, mentions, links). */
data class ChatDirectory(
    val channels: List<Channel> = emptyList(),
    val members: List<WorkspaceMember> = emptyList(),
    val dms: List<DMChannel> = emptyList(),
) {
    /**
     * Recomputed from the constructor lists on every construction or copy, so it always matches
     * channels.
     */
    val channelLabels: List<ChannelLabel> = channels.map { ChannelLabel(it.id, it.name) }
    /**
     * Blank display names are dropped, so this list can be shorter than members and its indexes
     * don't line up with it.
     */
    val memberNames: List<String> = members.map { it.displayName }.filter { it.isNotBlank() }

    /** A workspace member's name, else a DM member's (an agent is a DM member only). */
    fun memberName(userId: String): String? =
        members.firstOrNull { it.userId == userId }?.displayName?.takeIf { it.isNotBlank() }
            ?: dms.firstNotNullOfOrNull { dm -> dm.members?.firstOrNull { it.userId == userId }?.displayName?.takeIf { it.isNotBlank() } }

    /** Where a message can be forwarded: every channel, then the DMs titled as [userId] sees them. */
    fun forwardTargets(userId: String): List<ForwardTarget> =
        channels.map { ForwardTarget(it.id, it.name, false) } + dms.map { ForwardTarget(it.id, it.title(userId), true) }
}
