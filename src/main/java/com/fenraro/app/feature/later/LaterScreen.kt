/*
 * Shows the saved-for-later list as a Compose screen driven by a LaterViewModel's state flow:
 * status tabs filter the items, pull-to-refresh and retry send actions through vm.launch, and each
 * item renders as a SavedItemRow with quick-action buttons. Completing an item sets an undoable
 * entry in state, which triggers a short snackbar offering to reverse it. Errors appear as a
 * snackbar when items are already on screen, or inline in the empty state when nothing has loaded.
 * relativeAge formats each item's creation time.
 */
package com.fenraro.app.feature.later

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.ui.SnackbarMessage

/** A compact relative age — `5m`, `3h`, `2d`, `1w` — from an ISO [iso] date to [now]. */
internal fun relativeAge(iso: String?, now: java.time.Instant = java.time.Instant.now()): String {
    // A null or unparsable date yields an empty string rather than throwing, so rows simply show
    // no age.
    val date = iso?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() } ?: return ""
    // Dates in the future clamp to zero and read as "now" instead of a negative age.
    val seconds = (now.epochSecond - date.epochSecond).coerceAtLeast(0)
    return when {
        seconds < 60 -> "now"
        // Integer division floors each unit, so 7,199 seconds gives "1h" and 90,000 seconds gives
        // "1d"; 604,800 seconds is one week.
        seconds < 3600 -> "${seconds / 60}m"
        seconds < 86400 -> "${seconds / 3600}h"
        seconds < 604800 -> "${seconds / 86400}d"
        else -> "${seconds / 604800}w"
    }
}

/** Later (saved items) — tabs, list, undo snackbar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun LaterScreen(vm: LaterViewModel, context: FeatureContext, onBack: () -> Unit) {
    // Collection is lifecycle-aware, so state is only gathered while the screen is at least
    // started.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // Keyed on Unit, the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.fetchItems() }
    // The error snackbar appears only when items exist; with no items, the same error is shown
    // inline by EmptyLater instead, so it is never shown twice.
    SnackbarMessage(snackbar, state.error.takeIf { state.items.isNotEmpty() }, vm::clearError)

    // Undo-complete toast — a brief window to reopen a just-completed item.
    LaunchedEffect(state.undoable?.id) {
        // The effect restarts whenever the undoable id changes, including when it clears to null,
        // and this early return ends that restart without showing anything.
        if (state.undoable == null) return@LaunchedEffect
        // showSnackbar suspends until the toast is dismissed or its action is tapped; a new
        // undoable id cancels this wait and shows a fresh toast.
        val result = snackbar.showSnackbar(
            message = "Marked complete",
            actionLabel = "Undo",
            duration = SnackbarDuration.Short,
        )
        // Any outcome other than tapping Undo, such as a timeout or swipe, drops the undo window
        // via clearUndo.
        if (result == SnackbarResult.ActionPerformed) vm.launch(UndoLastCompletion())
        else vm.clearUndo()
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Later") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The tab index is the enum ordinal, which lines up because the tabs below are built
            // from SavedStatus.entries in that same order.
            PrimaryTabRow(selectedTabIndex = state.selected.ordinal) {
                SavedStatus.entries.forEach { status ->
                    Tab(
                        selected = state.selected == status,
                        onClick = { vm.select(status) },
                        text = {
                            val count = if (status == SavedStatus.IN_PROGRESS) state.inProgressCount else 0
                            if (count > 0) BadgedBox(badge = { Badge { Text("$count") } }) {
                                // End padding keeps the badge from overlapping the label text.
                                Text(status.label, modifier = Modifier.padding(end = 8.dp))
                            } else Text(status.label)
                        },
                    )
                }
            }
            // The refresh spinner shows only for reloads after a first load; the initial load uses
            // the centred progress indicator below instead.
            PullToRefreshBox(
                isRefreshing = state.isLoading && state.hasLoaded,
                onRefresh = { vm.launch(RefreshSavedItems()) },
            ) {
                // The branches are checked in order: the first load with nothing yet shows a
                // spinner, an empty filtered tab shows EmptyLater, and anything else shows the
                // list.
                when {
                    state.items.isEmpty() && !state.hasLoaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    // The error reaches EmptyLater only when there are no items at all, so an
                    // empty tab among loaded items shows the plain empty message.
                    state.filtered.isEmpty() -> EmptyLater(state.error.takeIf { state.items.isEmpty() }) { vm.launch(RetryLoadSavedItems()) }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // filtered is read once so the count, keys, content types and row renderer
                        // all use the same list snapshot.
                        val filtered = state.filtered
                        val key: (Any?) -> Any = { (it as SavedItem).id }
                        // One renderer is built per list composition and called as row(this, it)
                        // with the item scope and index.
                        val row = SavedItemListRow(filtered, context, vm)
                        items(
                            filtered.size,
                            SavedItemKeyAt(key, filtered),
                            SavedItemContentTypeAt(NoContentType, filtered),
                        ) { row(this, it) }
                    }
                }
            }
        }
    }
}

/**
 * An error takes priority: it shows the message and a Retry button that calls reload; otherwise a
 * hint explains how to save items.
 */
@Composable
private fun EmptyLater(error: String?, reload: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 40sp glyph heads both variants of the empty state.
        Text("\uD83D\uDD16", fontSize = 40.sp)
        if (error != null) {
            Text(error, textAlign = TextAlign.Center)
            Button(onClick = reload) { Text("Retry") }
        } else {
            Text("No saved items", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                "Save messages for later by long-pressing a message and tapping \u201cSave for Later\u201d.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The row is stateless; every action is a callback supplied by the caller, and tapping anywhere
 * outside the buttons calls onOpen.
 */
@Composable
internal fun SavedItemRow(
    item: SavedItem,
    onOpen: () -> Unit,
    onUnsave: () -> Unit,
    onReopen: () -> Unit,
    onStart: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Location chip + age.
        Row {
            // The channel name is used only for non-direct items that have one; a non-direct item
            // with a null name also reads "Direct Message".
            Text(
                text = if (!item.isDirect && item.channelName != null) "# ${item.channelName}" else "Direct Message",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(relativeAge(item.created), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }

        // Author + snippet.
        Row {
            // A missing or blank display name falls back to "Unknown", which is used for both the
            // name and the initials.
            val author = item.message.user?.displayName?.takeIf { it.isNotBlank() } ?: "Unknown"
            // Splitting on spaces and dropping blank parts tolerates repeated spaces, so "ada  m
            // lovelace" becomes "AM", with at most two letters.
            val initials = author.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondary),
                contentAlignment = Alignment.Center,
            ) { Text(initials.ifEmpty { "?" }, color = MaterialTheme.colorScheme.onSecondary, fontSize = 12.sp) }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(author, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Encryption wins over content; blank content falls back to the attachment
                // summary, or to an empty string if there is none.
                val snippet = when {
                    item.message.encrypted == true -> "\uD83D\uDD12 Encrypted message"
                    item.message.content.isBlank() -> item.message.attachmentSummary ?: ""
                    else -> item.message.content
                }
                Text(snippet, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }

        // Note chip, when present.
        item.note?.takeIf { it.isNotBlank() }?.let {
            // The 42dp start padding is the 32dp avatar plus the 10dp spacer, so the note lines up
            // with the author text.
            Text(
                "\uD83D\uDCDD $it",
                modifier = Modifier.padding(start = 42.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }

        // Quick actions.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            // Status is compared against each enum's wire value rather than the enum itself,
            // because item.status holds the raw string.
            if (item.status == SavedStatus.COMPLETED.wire) {
                // A completed item offers only Reopen, plus the Remove button that is always
                // shown.
                OutlinedButton(onClick = onReopen) { Text("Reopen") }
            } else {
                // Start is shown only when the status string equals the in-progress wire value.
                if (item.status == SavedStatus.IN_PROGRESS.wire) {
                    TextButton(onClick = onStart) { Text("Start") }
                }
                OutlinedButton(onClick = onUnsave, shape = RoundedCornerShape(8.dp)) { Text("Unsave") }
            }
            // Remove appears for every status, outside the completed/other branch.
            TextButton(onClick = onRemove) { Text("Remove") }
        }
    }
}
