package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.model.WorkspaceMember

/** What the sidebar shows for one workspace: its conversations, people, agents and apps. */
data class SidebarState(
    /** The workspace the lists belong to; set once its data has loaded. */
    val workspaceId: String? = null,
    val channels: List<Channel> = emptyList(),
    /** DMs, most recent activity first. */
    val dms: List<DMChannel> = emptyList(),
    /** Every workspace member: people, guests and agents. */
    val members: List<WorkspaceMember> = emptyList(),
    val apps: List<HostedAppSummary> = emptyList(),
    val openConversation: ConversationRef? = null,
    val isLoading: Boolean = false,
    val isLoadingDMs: Boolean = false,
    val isLoadingChannels: Boolean = false,
    val isLoadingApps: Boolean = false,
    val error: String? = null,
    val unreadByChannel: Map<String, Int> = emptyMap(),
    /** Per-conversation notification overrides. */
    val notifyByChannel: Map<String, NotifyMode> = emptyMap(),
    val draftChannelIds: Set<String> = emptySet(),
    /** User ids typing, per conversation. */
    val typing: Map<String, Set<String>> = emptyMap(),
) {
    /** Open, non-DM channels anyone can join. */
    val publicChannels: List<Channel>
        get() = channels.filter { it.isArchived != true && !it.isDirect() && it.type != "private" }

    /**
     * Unlike publicChannels there is no isDirect check: only type "private" counts, so "dm" and
     * "group_dm" never match. Archived channels are left out.
     */
    val privateChannels: List<Channel>
        get() = channels.filter { it.isArchived != true && it.type == "private" }

    /**
     * Guests are found by the role string "guest" alone.
     */
    val guests: List<WorkspaceMember> get() = members.filter { it.role == "guest" }

    /** Agent members (bots carry a model or a visibility; humans neither). */
    val agents: List<WorkspaceMember> get() = members.filter { it.isAgent() }

    /**
     * Sums over every loaded channel, archived and private included; a missing map entry counts as
     * 0.
     */
    val totalChannelUnread: Int get() = channels.sumOf { unreadCount(it.id) }
    /**
     * Human and agent DMs are split by the DM's own isAgent flag, not by member data.
     */
    val totalHumanDMUnread: Int get() = dms.filter { !it.isAgent }.sumOf { unreadCount(it.id) }
    val totalAgentUnread: Int get() = dms.filter { it.isAgent }.sumOf { unreadCount(it.id) }

    fun unreadCount(id: String): Int = unreadByChannel[id] ?: 0

    /** Unread count of the one-to-one DM between [me] and [userId]; 0 when there is none. */
    fun unreadForUser(userId: String, me: String): Int =
        dms.firstOrNull { dm -> !dm.isGroup(me) && dm.members.orEmpty().any { it.userId == userId } }
            ?.let { unreadCount(it.id) } ?: 0

    /** The [n] most recent DMs with people (agent DMs left out). */
    fun recentHumanDMs(n: Int): List<DMChannel> = dms.filter { !it.isAgent }.take(n)

    /** Members other than [me] who are neither guests nor agents. */
    fun people(me: String): List<WorkspaceMember> =
        members.filter { it.userId != me && it.role != "guest" && !it.isAgent() }

    /**
     * A conversation with no override gets ALL.
     */
    fun notifyMode(id: String): NotifyMode = notifyByChannel[id] ?: NotifyMode.ALL

    /** Only a loaded channel or DM has settings to change. */
    fun canChangeNotifyMode(id: String): Boolean = channels.any { it.id == id } || dms.any { it.id == id }
}

/**
 * Only these two type strings count as direct.
 */
internal fun Channel.isDirect(): Boolean = type == "dm" || type == "group_dm"

/**
 * Either bot field being set makes the member an agent; both null means a human.
 */
internal fun WorkspaceMember.isAgent(): Boolean = botLlmModel != null || botVisibility != null
