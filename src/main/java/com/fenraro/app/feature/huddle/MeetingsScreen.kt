/*
 * Builds a workspace's meetings screen from two state sources: the view model's paged, searchable
 * session list and the call manager's map of active huddles. Live huddles are filtered to the
 * workspace and listed first, and joining goes through join, which hands the request to the
 * manager's permission-gated requestJoin. Loading more, retrying and fetching active huddles are
 * sent to the view model's launch as small callback objects. When the state has a selected
 * session, a detail dialog driven by MeetingDetail shows its summary and offers to join the call
 * or open its conversation. workspaceCallChannels builds a predicate from the manager's current
 * state.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.ui.theme.NzeroColors
import java.time.ZoneId

/**
 * Meeting history for a workspace: the huddles live now (join them) and the past ones, searchable
 * and paged; a row opens its summary.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeetingsScreen(
    viewModel: MeetingsViewModel,
    callManager: HuddleManager,
    workspaceId: String,
    myName: String,
    openConversation: (HuddleSessionSummary) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegated value because it is handed whole to SessionItem
    // below.
    val calls = callManager.state.collectAsStateWithLifecycle()
    // Huddles with a null workspaceId pass the filter as well as this workspace's own, and the
    // newest start comes first.
    val live = calls.value.activeHuddles.values
        .filter { it.workspaceId == null || it.workspaceId == workspaceId }
        .sortedByDescending { it.startedAtMillis }
    // Remembered without keys, so a zone change while the screen stays composed is not picked up.
    val zone = remember { ZoneId.systemDefault() }
    val list = rememberLazyListState()
    // Nearing the end of the list pages in more.
    val nearEnd by remember {
        // True when the last visible index is within three of the total count: with 20 items,
        // index 17 or later counts. With nothing laid out, lastOrNull is null and the result is
        // false. derivedStateOf only notifies when the boolean flips, not on every scroll frame.
        derivedStateOf { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= list.layoutInfo.totalItemsCount - 3 } == true }
    }
    // Reruns only when nearEnd or hasMore changes, so one crossing into the last three rows asks
    // for one page; the appended rows move the end away and reset nearEnd.
    LaunchedEffect(nearEnd, state.hasMore) {
        if (nearEnd && state.hasMore) viewModel.launch(LoadMoreMeetings())
    }

    Scaffold(topBar = {
        TopAppBar(
            title = HuddleComposables.meetingsTitle,
            actions = { TextButton(onClick = onBack, content = HuddleComposables.meetingsDoneLabel) },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field binds state.query, while the empty-result message further down quotes
            // state.activeQuery, a separate field.
            OutlinedTextField(
                value = state.query,
                onValueChange = SetMeetingsQuery(viewModel),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = HuddleComposables.searchMeetingsPlaceholder,
                singleLine = true,
            )
            // A non-blocking error above the list, cleared through clearError; the list stays
            // visible under it.
            state.error?.let { error ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = viewModel::clearError) { Text("Dismiss") }
                }
            }
            // Copied to a local so it can be used as a non-null String in the branch below.
            val loadError = state.loadError
            when {
                // The full failure view replaces the list only when there are no sessions; with
                // sessions already loaded, a loadError leaves the list in place.
                loadError != null && state.sessions.isEmpty() -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(loadError, color = MaterialTheme.colorScheme.error)
                    // Retry reloads both sources: the session pages and the manager's active
                    // huddles for this workspace.
                    TextButton(onClick = {
                        viewModel.launch(RetryLoadMeetings())
                        viewModel.launch(FetchActiveHuddles(callManager, workspaceId))
                    }, content = HuddleComposables.meetingsRetryLabel)
                }
                else -> LazyColumn(Modifier.fillMaxSize(), state = list) {
                    if (live.isNotEmpty()) {
                        item(content = HuddleComposables.liveNowHeader)
                        // Looks rows up in live by position, so it must be built from the same
                        // list passed to items.
                        val row = LiveHuddleItem(live, callManager, workspaceId)
                        // The live- prefix keeps these keys apart from the past sessions' keys in
                        // the same LazyColumn. The non-null assertion adapts the Any? wrapper to
                        // the Any the key parameter needs; keys must be unique, so duplicate
                        // channel ids would throw.
                        items(
                            count = live.size,
                            key = LiveHuddleKeyAt({ "live-" + (it as ActiveHuddleInfo).channelId }, live).let { k -> { i: Int -> k(i)!! } },
                            contentType = LiveHuddleContentTypeAt(LiveHuddleNoContentType, live),
                        ) { row(this, it) }
                    }
                    // The header appears only when there are sessions, while the items call below
                    // still runs, with count zero.
                    if (state.sessions.isNotEmpty()) item(content = HuddleComposables.pastHeader)
                    val row = SessionItem(
                        state.sessions, myName, zone, viewModel, callManager, workspaceId, calls,
                    )
                    // Keyed by each session's id, which must be unique across the list or
                    // LazyColumn throws.
                    items(
                        count = state.sessions.size,
                        key = SessionKeyAt({ (it as HuddleSessionSummary).id }, state.sessions).let { k -> { i: Int -> k(i)!! } },
                        contentType = SessionContentTypeAt(SessionNoContentType, state.sessions),
                    ) { row(this, it) }
                    // One spinner row serves both the first load and paging.
                    if (state.isLoading || state.isLoadingMore) item(content = HuddleComposables.meetingsSpinner)
                    // hasLoaded keeps this message off before the first response arrives; it shows
                    // only when neither past nor live huddles exist, and quotes activeQuery when a
                    // search is set.
                    if (state.hasLoaded && !state.isLoading && state.sessions.isEmpty() && live.isEmpty()) item {
                        Text(
                            if (state.activeQuery.isEmpty()) "No meetings yet." else "No meetings match \"${state.activeQuery}\".",
                            Modifier.padding(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }

    // The dialog exists while state.selected is non-null; every exit path calls dismissDetail to
    // clear it.
    state.selected?.let { detail ->
        val session = detail.session
        AlertDialog(
            onDismissRequest = viewModel::dismissDetail,
            title = { Text(MeetingLabels.label(session, myName)) },
            text = {
                Column {
                    Text(MeetingLabels.subtitle(session, myName, zone), style = MaterialTheme.typography.labelMedium)
                    when {
                        // Order matters: loading is checked before error and error before summary,
                        // so a stale summary never shows during a reload.
                        detail.isLoading -> CircularProgressIndicator(Modifier.padding(16.dp))
                        detail.error != null -> Text(detail.error, color = MaterialTheme.colorScheme.error)
                        detail.summary != null -> Text(detail.summary, Modifier.padding(top = 8.dp))
                        else -> Text("No summary for this meeting.", Modifier.padding(top = 8.dp))
                    }
                }
            },
            confirmButton = {
                Row {
                    // Both actions need a channel, so a session without one offers only Close.
                    // Each closes the dialog first, and Join passes the dialog's title as the call
                    // label.
                    if (session.channel != null) TextButton(onClick = {
                        viewModel.dismissDetail()
                        join(callManager, workspaceId, session.channel, MeetingLabels.label(session, myName), session.isDirect, session.withVideo)
                    }, content = HuddleComposables.detailJoinLabel)
                    if (session.channel != null) TextButton(onClick = {
                        viewModel.dismissDetail()
                        openConversation(session)
                    }, content = HuddleComposables.openConversationLabel)
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissDetail) { Text("Close") } },
        )
    }
}

/** Asks [m] to join the huddle in [ch]; the permission gate then joins. */
internal fun join(m: HuddleManager, wid: String, ch: String, label: String, dm: Boolean?, video: Boolean) =
    m.requestJoin(ch, label, dm, video, wid)

/** Whether a channel id belongs to [workspaceId], as far as the call manager knows its huddles. */
fun workspaceCallChannels(huddles: HuddleManager, workspaceId: String): (String) -> Boolean = { channelId ->
    val s = huddles.state.value
    s.activeHuddles[channelId]?.workspaceId == workspaceId || (s.channelId == channelId && s.workspaceId == workspaceId)
}

/** A section heading in the meetings list. */
@Composable
fun MeetingsSectionTitle(text: String) {
    // Start padding matches the rows' 16dp horizontal padding, so headings line up with the row
    // icons.
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One past (or still live) meeting: title, meta line, and Join while it is live. */
@Composable
fun MeetingRow(
    session: HuddleSessionSummary,
    title: String,
    meta: String,
    live: Boolean,
    onClick: () -> Unit,
    onJoin: () -> Unit,
) {
    // The whole row opens the session; the Join button, when shown, takes its own click.
    Row(
        Modifier.fillMaxWidth().clickable(onClickLabel = "Open $title", onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (session.withVideo) "📹" else "📞", Modifier.padding(end = 16.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        }
        // Join shows only for a live session with a channel when live is false; with live true the
        // row shows In call instead, and a live session without a channel shows neither.
        if (session.isLive && session.channel != null && !live) TextButton(onClick = onJoin, content = HuddleComposables.joinLabel)
        else if (live) Text("In call", color = NzeroColors.ok, style = MaterialTheme.typography.labelMedium)
    }
}

/** A huddle running now in the workspace, with Join. */
@Composable
fun LiveHuddleRow(info: ActiveHuddleInfo, onJoin: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ok color tint marks the huddle as running now.
        Text(if (info.withVideo) "📹" else "📞", Modifier.padding(end = 16.dp), color = NzeroColors.ok)
        Column(Modifier.weight(1f)) {
            Text(info.channelLabel, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1)
            Text("Started by ${info.callerName}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Always shown here, unlike MeetingRow, which swaps Join for In call.
        Button(onClick = onJoin, content = HuddleComposables.joinLabel)
    }
}
