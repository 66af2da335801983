/*
 * Holds the shared sidebar pieces: text helpers for filtering and channel names, a check for the
 * server's name-taken error, and the row composables the sidebar lists are built from. The helpers
 * are plain functions that decide what to show and whether a create may go ahead. The rows take
 * values that are already computed, such as unread counts and draft flags, and only lay them out.
 * ChannelRow and MemberRow both pass their unread number to UnreadBadge, which draws nothing at
 * zero and caps the text at 99+.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.auth.AuthorizedImageLoader
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.feature.profile.Avatar
import com.fenraro.app.ui.theme.NzeroColors

/** Case-insensitive "contains"; a blank filter matches everything. */
fun String.matchesFilter(filter: String): Boolean = filter.isBlank() || contains(filter.trim(), ignoreCase = true)

/**
 * A channel name as the server stores it: lower case, words joined by '-', only letters, digits,
 * '-' and '_'. "  Team Launch!! 2026 " becomes "team-launch-2026".
 */
fun normalizeChannelName(name: String): String =
    name.trim().lowercase()
        .replace(Regex("\\s+"), "-")
        .replace(Regex("[^a-z0-9_-]"), "")
        .replace(Regex("-{2,}"), "-")
        .trim('-')

/** The server refused a channel name because another channel has it. */
fun ApiException.isChannelNameTakenError(): Boolean =
    this is ApiException.Http && (status == 409 || code == "name_taken")

/** Section title, with an optional "+" action. */
@Composable
fun SidebarSectionHeader(title: String, onAdd: (() -> Unit)? = null) {
    // The title takes the remaining width, so the + button, when present, sits at the far end.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = NzeroColors.muted)
        // With no onAdd there is no button at all, not a disabled one.
        if (onAdd != null) TextButton(onClick = onAdd) { Text("+") }
    }
}

/** A muted one-line note for an empty section. */
@Composable
fun SidebarEmpty(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = NzeroColors.muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * A single-line search box padded like the sidebar rows. It keeps no state of its own, so the
 * caller must store the value passed to onChange and pass it back as value, or typed text will not
 * appear.
 */
@Composable
fun FilterField(value: String, placeholder: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** Unread count pill; nothing at zero. */
@Composable
private fun UnreadBadge(count: Int) {
    // Counts above 99 show as 99+, so 150 gives 99+; zero and negative counts draw nothing.
    if (count > 0) Badge { Text(if (count > 99) "99+" else count.toString()) }
}

/** One conversation row: icon, name, draft mark, unread count and an optional "⋯" menu button. */
@Composable
fun ChannelRow(
    icon: String,
    name: String,
    unread: Int,
    hasDraft: Boolean = false,
    onMenuClick: (() -> Unit)? = null,
    menuKey: String? = null,
    onClick: () -> Unit,
) {
    // The whole row is the click target. clickable comes before padding, so the padded area also
    // responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps names lined up whatever glyph the icon is.
        Text(icon, Modifier.width(28.dp), color = NzeroColors.muted)
        // Rows with unread messages use titleSmall to stand out; long names are cut with an
        // ellipsis on one line.
        Text(
            name,
            Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = if (unread > 0) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyLarge,
        )
        // The draft mark is independent of the unread badge, so both can show at once.
        if (hasDraft) Text("✎", Modifier.padding(horizontal = 6.dp), color = NzeroColors.muted)
        UnreadBadge(unread)
        // Shown only when a menu handler is given; the button takes its own taps apart from the
        // row's onClick.
        if (onMenuClick != null) IconButton(onClick = onMenuClick) { Text("⋯") }
    }
}

/** A person or agent: avatar with presence, name, a second line and the unread count. */
@Composable
fun MemberRow(
    displayName: String,
    avatarUrl: String?,
    imageLoader: AuthorizedImageLoader,
    subtitle: String? = null,
    status: String? = null,
    unreadCount: Int = 0,
    unreadSummary: String? = null,
    onAvatarClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets its own click target only when onAvatarClick is set; otherwise a tap on
        // it counts as a tap on the row.
        val avatarModifier = if (onAvatarClick != null) Modifier.clickable(onClick = onAvatarClick) else Modifier
        Avatar(avatarUrl, displayName, 36.dp, imageLoader, avatarModifier, status = status)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = NzeroColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The summary text and the count badge are independent, so either one, both or neither may
        // show.
        if (unreadSummary != null) Text(unreadSummary, Modifier.padding(horizontal = 6.dp), color = NzeroColors.muted, style = MaterialTheme.typography.labelSmall)
        UnreadBadge(unreadCount)
    }
}

/** A hosted app: monogram, name, type and its status dot. */
@Composable
fun AppRow(app: HostedAppSummary, onClick: () -> Unit) {
    // appStatusTone turns the status string into a tone, and this when maps each tone to a theme
    // color.
    val tone = when (appStatusTone(app.status)) {
        AppStatusTone.OK -> NzeroColors.ok
        AppStatusTone.WARN -> NzeroColors.warn
        AppStatusTone.DANGER -> NzeroColors.danger
        AppStatusTone.MUTED -> NzeroColors.muted
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(32.dp).background(MaterialTheme.colorScheme.secondaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            // The monogram is the first character of the name, upper-cased; an empty name leaves
            // the circle empty.
            Text(app.displayName.take(1).uppercase(), style = MaterialTheme.typography.titleSmall)
        }
        Column(Modifier.weight(1f)) {
            Text(app.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            Text(app.subdomain, maxLines = 1, color = NzeroColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        // An 8dp dot in the tone color, followed by the raw status text.
        Box(Modifier.size(8.dp).background(tone, CircleShape))
        Text(app.status, color = NzeroColors.muted, style = MaterialTheme.typography.labelSmall)
    }
}
