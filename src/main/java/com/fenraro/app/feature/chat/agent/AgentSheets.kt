/*
 * Builds the agent tooling UI: an overflow menu that reports which pane the user picked, and a
 * bottom sheet that shows that pane from an AgentToolsModel. The menu only passes an AgentSheet
 * value out through onOpen. The sheet collects the model's state, asks the model to load that
 * pane's data whenever the pane changes, and sends the live state to one of three pane
 * composables. Each pane reads a null list as still loading, an empty list as a placeholder, and
 * otherwise shows a height-capped LazyColumn with stable keys. Rows get the pane's coroutine scope
 * and the model, so they can launch actions against the same shared state.
 */
package com.fenraro.app.feature.chat.agent

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.chat.media.LocalMediaEnv
import com.fenraro.app.feature.connectors.AgentConnectorPerm
import kotlinx.coroutines.launch

/**
 * Agent tooling menu and bottom sheets: sessions, files and connectors for a
 * single agent.
 *
 * [AgentMenu] is the top-bar overflow menu that lists the agent's tooling and
 * opens the matching sheet. [AgentToolsSheet] is the sheet itself, hosting one
 * of three panes ([AgentSheet.SESSIONS]/[AgentSheet.FILES]/[AgentSheet.CONNECTORS])
 * against an [AgentToolsModel].
 */
@Composable
fun AgentMenu(
    modelName: String?,
    onNewConversation: () -> Unit,
    /** Optional extra menu item; not shown when null. */
    onExtraAction: (() -> Unit)?,
    onOpen: (AgentSheet) -> Unit,
) {
    // The open flag is local to this menu. Each action item sets it to false before calling its
    // callback, so the menu closes before the caller reacts.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            Text("⋮")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // This entry only shows information. Its empty onClick means tapping it does nothing
            // and the menu stays open.
            if (modelName != null) {
                DropdownMenuItem(
                    text = { Text("Model: $modelName", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    onClick = {},
                )
            }
            DropdownMenuItem(
                text = { Text("New conversation") },
                onClick = { expanded = false; onNewConversation() },
            )
            // The label is fixed. Whether a callback was passed is the only thing that decides if
            // the item appears.
            if (onExtraAction != null) {
                DropdownMenuItem(
                    text = { Text("New book project") },
                    onClick = { expanded = false; onExtraAction() },
                )
            }
            DropdownMenuItem(
                text = { Text("Chats with this agent") },
                onClick = { expanded = false; onOpen(AgentSheet.SESSIONS) },
            )
            DropdownMenuItem(
                text = { Text("Files") },
                onClick = { expanded = false; onOpen(AgentSheet.FILES) },
            )
            // Sets Connectors apart from the conversation and file entries above it.
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Connectors") },
                onClick = { expanded = false; onOpen(AgentSheet.CONNECTORS) },
            )
        }
    }
}

/**
 * The agent-tooling sheet itself. [sheet] selects which of the three panes is
 * shown; [tools] supplies the state and every mutating action. The pane's data
 * is reloaded whenever [sheet] changes.
 */
@Composable
fun AgentToolsSheet(
    sheet: AgentSheet,
    agentName: String,
    tools: AgentToolsModel,
    onActivated: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state recomposes whichever
    // pane is showing, including its loading or empty branch.
    val state by tools.state.collectAsStateWithLifecycle()
    // Keyed on sheet, so it runs on first composition and again on every pane switch, and the
    // running block is cancelled first. Messages are cleared before the new pane's load starts.
    LaunchedEffect(sheet) {
        tools.clearMessages()
        // The when statement must cover every AgentSheet value. A new value needs a branch here
        // and another in the pane switch below.
        when (sheet) {
            AgentSheet.SESSIONS -> tools.loadSessions()
            AgentSheet.FILES -> tools.loadFiles()
            AgentSheet.CONNECTORS -> tools.loadConnectors()
        }
    }

    // Dismissing only calls onDismiss. The caller must stop composing this sheet for it to go
    // away.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (sheet) {
                AgentSheet.SESSIONS -> SessionsContent(agentName, state, tools, onActivated)
                AgentSheet.FILES -> FilesContent(agentName, state, tools)
                AgentSheet.CONNECTORS -> ConnectorsContent(agentName, state, tools)
            }
            // Any error is shown under whichever pane is active, not tied to a particular pane.
            state.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun Loading() {
    // A full-width, padded, centred spinner that all three panes show while their data is null.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun SessionsContent(
    agentName: String,
    state: AgentToolsState,
    model: AgentToolsModel,
    onActivated: () -> Unit,
) {
    // This scope is bound to this pane's composition. Work that rows launch is cancelled when the
    // pane leaves, for example when the sheet closes or the pane switches.
    val scope = rememberCoroutineScope()
    Text("Chats with $agentName", style = MaterialTheme.typography.titleMedium)
    val list = state.sessions
    // A null list means the load has not finished, so the spinner shows. An empty list means it
    // loaded with nothing in it. For example, sessions = listOf() shows the text, not the spinner.
    when {
        list == null -> Loading()
        list.isEmpty() -> Text(
            "No earlier chats yet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // Keying rows by id keeps each row's state with its item when the list changes.
            // Compose's lazy list throws if two items share a key.
            items(list, key = { it.id }) { s ->
                sessionRow(s, scope, model, onActivated)
            }
        }
    }
}

@Composable
private fun FilesContent(agentName: String, state: AgentToolsState, model: AgentToolsModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val env = LocalMediaEnv.current
    val clipboard = LocalClipboardManager.current
    // Remembered across recompositions and handed to every file row, so all rows share a single
    // nullable string value.
    val opening = remember { mutableStateOf<String?>(null) }
    // The picker returns the chosen URIs, or an empty list if the user cancels. Either way a
    // coroutine is launched on the pane scope, the list is passed to UploadPickedFiles with the
    // model and context, and the result is invoked inside that coroutine.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { UploadPickedFiles(uris, model, context)(this) }
    }
    // The title takes weight 1f, which pushes the upload button to the row's end.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text("$agentName's files", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        // Uploading needs a Drive to upload into.
        if (state.driveId != null) {
            TextButton(
                onClick = { picker.launch(arrayOf("*/*")) },
                enabled = !state.busy,
            ) { Text(if (state.busy) "Uploading…" else "Upload") }
        }
    }
    // Same rule as sessions: null shows the spinner, and empty shows an explanation instead of a
    // list.
    val list = state.files
    when {
        list == null -> Loading()
        list.isEmpty() -> Text(
            "Files generated by $agentName will appear here. You can also upload files for the agent to use.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // The row renderer is built once per pass over the lazy content, then called for each
            // index with the item scope.
            val row = FilesContentItem(list, env, scope, context, model, opening, clipboard)
            // Keys come from each file's id, looked up by index, because items is given a count
            // rather than the list.
            items(list.size, key = { list[it].id }) { row(this, it) }
        }
    }
}

@Composable
private fun ConnectorsContent(agentName: String, state: AgentToolsState, model: AgentToolsModel) {
    // Grant and revoke actions launched from rows run on this scope and stop when the pane leaves
    // composition.
    val scope = rememberCoroutineScope()
    Text("Connectors for $agentName", style = MaterialTheme.typography.titleMedium)
    val perms = state.permissions
    when {
        // Only null permissions show the spinner. The grantable list is read directly and is never
        // null here.
        perms == null -> Loading()
        else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            item {
                Text(
                    "Permissions configured on this agent.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
            // The section header always shows. When there are no permissions, a placeholder
            // follows and the items call below adds no rows.
            if (perms.isEmpty()) {
                item {
                    Text(
                        "No permissions configured on this agent yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
            // Permission keys start with "p-" and connection keys with "c-". A permission and a
            // connection with id 7 become "p-7" and "c-7", so they don't clash in one list.
            items(perms, key = { "p-${it.id}" }) { p -> connectorPermRow(p, scope, model) }

            item {
                Text(
                    "Connections you can grant this agent.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            val grantable = state.grantable
            // An empty grantable list shows the setup hint, and the indexed items call then adds
            // zero rows.
            if (grantable.isEmpty()) {
                item {
                    Text(
                        "No connections available. Set up a connection under the Connections tab first.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
            // Built once like the file rows, and called per index with the item scope.
            val grantRow = AvailableConnectionItem(grantable, scope, model)
            items(grantable.size, key = { "c-${grantable[it].id}" }) { grantRow(this, it) }

            // This warning about revoking is always the last item, whether or not either section
            // has rows.
            item {
                Text(
                    "A grant lets this agent's backend call tools on a connector as you. Revoking one tears down the underlying service connection — that can't be undone from here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
