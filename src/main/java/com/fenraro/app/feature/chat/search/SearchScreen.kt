package com.fenraro.app.feature.chat.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.CenteredMessage
import com.fenraro.app.ui.SectionLabel

/** Workspace search: quick-find as you type, message search with filters; a hit opens its conversation. */
@Composable
fun SearchScreen(viewModel: SearchViewModel, context: FeatureContext, onJump: (String) -> Unit, onBack: () -> Unit) {
    // Collection pauses while the screen's lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val wid = context.workspace.id
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The typed text survives recreation. It starts from the model's last query, so coming back to
    // the screen keeps the search.
    var query by rememberSaveable { mutableStateOf(state.query) }

    // Runs again only when the workspace changes.
    LaunchedEffect(wid) { viewModel.loadDirectory(wid) }
    // Every keystroke or filter change searches again; the model drops stale answers.
    LaunchedEffect(wid, query, state.filters) { viewModel.search(wid, query) }

    AreaScaffold(title = "Search", onBack = onBack, snackbarHostState = snackbar) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Search messages, channels and people") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Filters live in the model, not here. A change reaches the search effect through
            // state.filters.
            FilterBar(state.filters, state.channels, state.members, SetSearchFilters(viewModel))
            if (state.isSearching) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A non-null error also hides the "no messages" line further down.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            // With a blank query but some quick hits, the list still shows those hits.
            if (query.isBlank() && state.quick.isEmpty()) {
                CenteredMessage("Search", "Find messages, channels and people in this workspace.")
                // Leaves only the Column lambda, so the result list is skipped.
                return@Column
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Each list is read once, so the size passed to items matches the list its keys
                // and rows index.
                val quick = state.quick
                if (quick.isNotEmpty()) item { SectionLabel("Quick find", Modifier.padding(16.dp, 8.dp)) }
                // Built on every content pass around the same list whose size items receives.
                val quickRow = QuickResultItem(quick, scope, context, viewModel, wid)
                items(
                    quick.size,
                    QuickKeyAt({ it.type + ":" + it.id }, quick),
                    QuickContentTypeAt({ "quick" }, quick),
                ) { quickRow(this, it) }
                val messages = state.messages
                // The header shows for any non-blank query, even when no message results have
                // arrived yet.
                if (query.isNotBlank()) item { SectionLabel("Messages", Modifier.padding(16.dp, 8.dp)) }
                // The empty note waits until searching has stopped with no error, so it does not
                // appear mid-search or alongside an error.
                if (query.isNotBlank() && messages.isEmpty() && !state.isSearching && state.error == null) {
                    // The query is trimmed for display only.
                    item { Text("No messages match “${query.trim()}”", Modifier.padding(16.dp)) }
                }
                val messageRow = MessageResultItem(messages, viewModel, context, onJump)
                items(
                    messages.size,
                    MessageKeyAt({ it.message.id }, messages),
                    MessageContentTypeAt({ "message" }, messages),
                ) { messageRow(this, it) }
            }
        }
    }
}

/** The channel, from-user and date filters, each a menu. */
@Composable
private fun FilterBar(filters: SearchFilters, channels: List<Channel>, members: List<WorkspaceMember>, onChange: (SearchFilters) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The leading option carries null, which clears the channel filter. An id not found in
        // channels shows as "Any channel".
        FilterMenu(
            label = channels.firstOrNull { it.id == filters.channelId }?.let { "# ${it.name}" } ?: "Any channel",
            options = listOf<Pair<String, String?>>("Any channel" to null) + channels.map { "# ${it.name}" to it.id },
        ) { onChange(filters.copy(channelId = it)) }
        // Same pattern for the sender: matched by userId, shown by displayName, with null meaning
        // anyone.
        FilterMenu(
            label = members.firstOrNull { it.userId == filters.fromUserId }?.let { "From ${it.displayName}" } ?: "Anyone",
            options = listOf<Pair<String, String?>>("Anyone" to null) + members.map { it.displayName to it.userId },
        ) { onChange(filters.copy(fromUserId = it)) }
        // Each option's value is the enum name. first maps it back and always finds it, because
        // the options are built from the same entries.
        FilterMenu(
            label = filters.date.label,
            options = DateFilter.entries.map { it.label to it.name },
        ) { name -> onChange(filters.copy(date = DateFilter.entries.first { it.name == name })) }
    }
}

/**
 * A text button that opens a dropdown. Choosing an option closes the menu and passes that option's
 * value, including null.
 */
@Composable
private fun FilterMenu(label: String, options: List<Pair<String, String?>>, onSelect: (String?) -> Unit) {
    // Open state is held per menu and is not saved across recreation.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("$label ▾") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (text, value) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/** A quick-find hit: a glyph for its kind and its name. */
@Composable
fun QuickRow(item: QuickSearchItem, onOpen: () -> Unit) {
    // Any type other than channel, dm or agent, including user, gets the person glyph.
    val glyph = when (item.type) {
        "channel" -> "#"
        "dm" -> "💬"
        "agent" -> "🤖"
        else -> "👤"
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(glyph, Modifier.padding(end = 12.dp))
        Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A message hit: where and who, then the matched text without its highlight markup. */
@Composable
fun MessageResultRow(result: MessageSearchResult, channel: String, onOpen: () -> Unit) {
    val m = result.message
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp)) {
        // A missing or blank author name reads as "Someone".
        Text(
            "$channel · ${m.user?.displayName?.takeIf { it.isNotBlank() } ?: "Someone"}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Raw content is used when the API sent no highlight. Both go through cleanHighlight.
        Text(SearchViewModel.cleanHighlight(result.highlight ?: m.content), maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}
