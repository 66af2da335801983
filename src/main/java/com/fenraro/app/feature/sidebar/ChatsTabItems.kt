package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.feature.profile.Avatar

/**
 * Builds the click action for a public channel; callers wrap it in remember keyed on env and
 * channel, so it is rebuilt only when either changes.
 */
internal fun onChannelClick15(env: SidebarEnv, ch: Channel): () -> Unit = OpenPublicChannel(env, ch)

internal fun onChannelClick17(env: SidebarEnv, ch: Channel): () -> Unit = OpenPrivateChannel(env, ch)

internal fun rowClick(env: SidebarEnv, dm: DMChannel): () -> Unit = OpenDMConversation(env, dm)

/** A public channel row, shown with a "#" icon. */
@Composable
fun ChannelItem(ch: Channel, state: SidebarState, env: SidebarEnv) {
    ChannelRow(
        icon = "#",
        name = ch.name,
        unread = state.unreadCount(ch.id),
        hasDraft = state.draftChannelIds.contains(ch.id),
        menuKey = ch.id,
        onClick = remember(env, ch) { onChannelClick15(env, ch) },
    )
}

/** A private channel row, shown with a lock. */
@Composable
fun PrivateChannelItem(ch: Channel, state: SidebarState, env: SidebarEnv) {
    ChannelRow(
        icon = "\uD83D\uDD12",
        name = ch.name,
        unread = state.unreadCount(ch.id),
        hasDraft = state.draftChannelIds.contains(ch.id),
        menuKey = ch.id,
        onClick = remember(env, ch) { onChannelClick17(env, ch) },
    )
}

/** A DM row with its menu: Close, and Leave for group conversations. */
@Composable
fun DmItem(
    d: DMChannel,
    me: String,
    state: SidebarState,
    env: SidebarEnv,
    menuOpen: Boolean,
    onMenuChange: (Boolean) -> Unit,
    onLeave: () -> Unit,
) {
    // The agent check comes first, so an agent conversation gets the agent icon even when
    // isGroup(me) would also hold.
    val icon = when {
        d.isAgent -> "✦"
        d.isGroup(me) -> "◎"
        else -> "@"
    }
    Box(Modifier) {
        ChannelRow(
            icon = icon,
            name = d.title(me),
            unread = state.unreadCount(d.id),
            hasDraft = state.draftChannelIds.contains(d.id),
            onMenuClick = { onMenuChange(true) },
            menuKey = d.id,
            onClick = remember(env, d) { rowClick(env, d) },
        )
        // Whether the menu is shown is owned by the caller through menuOpen, and each item asks to
        // close it before acting.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { onMenuChange(false) }) {
            DropdownMenuItem(text = { Text("Close") }, onClick = { onMenuChange(false); env.vm.closeDM(d.id) })
            // Only group conversations can be left
            if (d.isGroup(me)) {
                // Leaving is handed to onLeave rather than done here.
                DropdownMenuItem(text = { Text("Leave") }, onClick = { onMenuChange(false); onLeave() })
            }
        }
    }
}

/** A person: tap to message them. */
@Composable
fun MemberItem(m: WorkspaceMember, env: SidebarEnv, state: SidebarState, me: String, presence: Map<String, String>) {
    // A blank email is passed as null rather than as an empty string.
    MemberRow(
        m.displayName,
        m.avatarUrl,
        env.container.imageLoader,
        m.email.takeIf { it.isNotBlank() },
        presence[m.userId],
        state.unreadForUser(m.userId, me),
        onClick = remember(env, m) { MessageMember(env, m) },
    )
}

/** A guest, labelled as such. */
@Composable
fun GuestItem(m: WorkspaceMember, env: SidebarEnv, state: SidebarState, me: String, presence: Map<String, String>) {
    // Presence is looked up by userId and may be null when the map lacks the user.
    MemberRow(
        m.displayName,
        m.avatarUrl,
        env.container.imageLoader,
        "Guest",
        presence[m.userId],
        state.unreadForUser(m.userId, me),
        onClick = remember(env, m) { { env.messageUser(m.userId) } },
    )
}

/** The most recent DMs as a row of avatars with their unread counts. */
@Composable
fun RecentStrip(env: SidebarEnv, state: SidebarState, recent: List<DMChannel>) {
    val me = env.user.id
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each DM id may appear only once in recent, since the lazy row rejects duplicate keys.
        items(recent, key = { "r-${it.id}" }) { dm ->
            val other = dm.members.orEmpty().firstOrNull { it.userId != me }
            // With no member other than me, other is null, and the avatar and status both fall
            // back to null.
            val avatar = state.members.firstOrNull { it.userId == other?.userId }?.avatarUrl
            val title = dm.title(me)
            Column(
                Modifier.width(64.dp).clickable(onClick = remember(env, dm) { rowClick(env, dm) }),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Avatar(avatar, title, 44.dp, env.container.imageLoader, status = other?.status)
                    val unread = state.unreadCount(dm.id)
                    // A count of 0 shows no badge. Counts above 99 are capped, so 150 shows as 99+
                    // and 99 shows as 99.
                    if (unread > 0) Badge(Modifier.align(Alignment.TopEnd)) { Text(if (unread > 99) "99+" else unread.toString()) }
                }
                // The title is cut to one line so it fits the 64.dp column.
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
