/*
 * Shows the connectors page in two tabs: a catalogue grouped by category, where a connector is
 * connected through the provider's sign-in page or an API-key dialog and disconnected after a
 * confirmation, and an agent-access list, where an agent is picked and connections are granted to
 * it or revoked. ConnectorsViewModel holds all data and performs all actions. The screen reads its
 * state flow and runs suspend actions through viewModel.launch. The chosen tab, the connector
 * awaiting an API key, the connection awaiting disconnect and the sign-in flag are local Compose
 * state. When a sign-in opens a custom tab, awaitingOAuth is set, and the next resume reloads the
 * connections.
 */
package com.fenraro.app.feature.connectors

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.MessageEffects
import com.fenraro.app.ui.SectionLabel
import com.fenraro.app.ui.openInCustomTab

/** The connectors page: the catalogue with my connections, and which connectors each agent may use. */
@Composable
fun ConnectorsScreen(viewModel: ConnectorsViewModel, context: FeatureContext, onBack: () -> Unit) {
    // Collection runs only while the lifecycle is at least started, so state updates pause while
    // the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val workspaceId = context.workspace.id
    val snackbarHostState = remember { SnackbarHostState() }
    // Passes the state's error and notice, with the actions that clear them, to MessageEffects,
    // together with the snackbar host that the scaffold below displays.
    MessageEffects(snackbarHostState, state.error, state.notice, viewModel::clearError, viewModel::clearNotice)

    // rememberSaveable keeps the tab across configuration changes. 0 is the catalogue and 1 is
    // agent access, matching the Tab indexes below.
    var tab by rememberSaveable { mutableStateOf(0) }
    // A non-null value opens ApiKeyDialog for that connector. Plain remember means a pending
    // dialog does not survive a configuration change.
    var apiKeyFor by remember { mutableStateOf<ConnectorDefinition?>(null) }
    // A non-null value shows the disconnect confirmation for that connection.
    var disconnecting by remember { mutableStateOf<UserConnection?>(null) }
    // Set while the provider's sign-in page is open; the connections are reloaded on return.
    var awaitingOAuth by remember { mutableStateOf(false) }
    val androidContext = LocalContext.current

    // Keyed on the workspace id, so both loads run again when the workspace changes.
    LaunchedEffect(workspaceId) {
        // Reads the flow's current value when the effect starts, so the full catalogue is fetched
        // only once per view model, while agents are reloaded on every launch of this effect.
        if (!viewModel.state.value.hasLoaded) viewModel.launch { fetchAll() }
        viewModel.launch { loadAgents(workspaceId) }
    }
    // The body runs on every ON_RESUME, including the first one. It refreshes only when a sign-in
    // tab was opened.
    LifecycleResumeEffect(Unit) {
        if (awaitingOAuth) {
            // The flag is cleared before the refresh, so later resumes do not reload again.
            awaitingOAuth = false
            viewModel.launch { refreshConnections() }
        }
        // The API requires a pause-or-dispose block, and there is nothing to undo here.
        onPauseOrDispose { }
    }

    // Connect action for catalogue rows. The catalogue offers Connect only to OAuth or API-key
    // connectors, so the else branch opens the key dialog.
    fun connect(def: ConnectorDefinition) {
        if (def.isOAuth) {
            viewModel.launch {
                // A null URL from startOAuth ends the action without opening anything and without
                // setting the flag.
                val url = startOAuth(def.slug) ?: return@launch
                // The flag takes openInCustomTab's result, so the resume refresh is armed only
                // when it reports success.
                awaitingOAuth = openInCustomTab(androidContext, url)
            }
        } else {
            apiKeyFor = def
        }
    }

    AreaScaffold("Connectors", onBack, snackbarHostState) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = ConnectorsScreenComposables.catalogTitle)
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = ConnectorsScreenComposables.agentAccessTitle)
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The catalogue receives the connect action and a callback that stores the
                // connection for the disconnect dialog.
                if (tab == 0) catalog(state, ::connect) { disconnecting = it }
                else agentAccess(state, viewModel, workspaceId)
            }
        }
    }

    // The dialog closes only when storeApiKey returns true. A failed save leaves it open with the
    // typed key so the user can retry.
    apiKeyFor?.let { def ->
        ApiKeyDialog(def, state.isSaving, onDismiss = { apiKeyFor = null }) { key ->
            viewModel.launch { if (storeApiKey(def.slug, key)) apiKeyFor = null }
        }
    }
    // Confirming clears disconnecting before launching the call, so the dialog closes at once
    // whatever the outcome.
    disconnecting?.let { conn ->
        AlertDialog(
            onDismissRequest = { disconnecting = null },
            title = { Text("Disconnect ${conn.title}?") },
            text = ConnectorsScreenComposables.disconnectWarningText,
            confirmButton = {
                TextButton(onClick = {
                    disconnecting = null
                    viewModel.launch { disconnect(conn.id) }
                }, content = ConnectorsScreenComposables.dialogDisconnectLabel)
            },
            dismissButton = { TextButton(onClick = { disconnecting = null }, content = ConnectorsScreenComposables.cancelLabel) },
        )
    }
}

/** Connectors by category; a connected one shows its account and a disconnect action. */
private fun LazyListScope.catalog(
    state: ConnectorsState,
    onConnect: (ConnectorDefinition) -> Unit,
    onDisconnect: (UserConnection) -> Unit,
) {
    // The spinner appears only before the first load completes. Later reloads keep the existing
    // list on screen.
    if (state.isLoading && !state.hasLoaded) item(content = ConnectorsScreenComposables.loadingIndicator)
    for ((category, defs) in state.byCategory) {
        // Header keys carry a "cat-" prefix so they stay apart from the connector ids used as row
        // keys in the same list.
        item(key = "cat-$category") {
            SectionLabel(ConnectorsState.categoryName(category), Modifier.padding(top = 8.dp))
        }
        items(defs, key = { it.id }) { def ->
            val conn = state.connection(def.slug)
            // Subtitle precedence: an account name gives "Connected as <name>", a connection
            // without one gives "Connected", and no connection shows the connector's description.
            ConnectorRow(def.iconEmoji, def.name, conn?.accountName?.let { "Connected as $it" }
                ?: if (conn != null) "Connected" else def.description) {
                // Connected rows offer Disconnect. Unconnected rows offer Connect, disabled while
                // a save runs, but only for OAuth or API-key connectors; any other connector row
                // has no action.
                if (conn != null) TextButton(onClick = { onDisconnect(conn) }, content = ConnectorsScreenComposables.disconnectLabel)
                else if (def.isOAuth || def.isApiKey) Button(onClick = { onConnect(def) }, enabled = !state.isSaving) { Text("Connect") }
            }
        }
    }
}

/** Pick an agent, then revoke its granted connectors or grant more. */
private fun LazyListScope.agentAccess(state: ConnectorsState, vm: ConnectorsViewModel, workspaceId: String) {
    // One chip per agent. listOfNotNull drops a missing icon, and the bot name falls back to the
    // id, so an agent with no icon and bot name "Helper" reads "Helper".
    item(key = "agents") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.agents.forEach { agent ->
                FilterChip(
                    selected = state.selectedAgent?.id == agent.id,
                    onClick = { vm.launch { selectAgent(workspaceId, agent) } },
                    label = { Text(listOfNotNull(agent.icon, agent.botName ?: agent.id).joinToString(" ")) },
                )
            }
        }
    }
    // Nothing below the chips is shown until an agent is selected.
    if (state.selectedAgent == null) return
    // While the selected agent's details load, only the spinner is shown.
    if (state.isLoadingAgent) {
        item(content = ConnectorsScreenComposables.loadingIndicator)
        return
    }
    // Permission keys are prefixed "perm-" and connection keys "conn-", so equal ids from the two
    // lists cannot clash as LazyColumn keys. The name falls back from connector name to slug to
    // "Connector".
    items(state.agentPermissions, key = { "perm-${it.id}" }) { perm ->
        ConnectorRow(perm.iconEmoji, perm.connectorName ?: perm.connectorSlug ?: "Connector", perm.grantedByName?.let { "Granted by $it" }) {
            TextButton(onClick = { vm.launch { revoke(perm) } }, content = ConnectorsScreenComposables.removeLabel)
        }
    }
    // With no connections at all, an empty-state text is shown. With connections but nothing
    // grantable, neither the header nor any rows appear.
    if (state.allConnections.isEmpty()) {
        item(content = ConnectorsScreenComposables.noConnectorsText)
    } else if (state.grantable.isNotEmpty()) {
        item(content = ConnectorsScreenComposables.availableHeader)
        items(state.grantable, key = { "conn-${it.id}" }) { conn ->
            ConnectorRow(conn.iconEmoji, conn.title, conn.accountName) {
                Button(onClick = { vm.launch { grant(conn) } }) { Text("Add") }
            }
        }
    }
}

/**
 * Row layout shared by both tabs: an icon, then a title and subtitle column that takes the
 * remaining width through weight(1f), then the action at the end. A null icon shows a plug emoji,
 * and a null subtitle is left out.
 */
@Composable
private fun ConnectorRow(icon: String?, title: String, subtitle: String?, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(icon ?: "🔌", Modifier.padding(end = 12.dp), style = MaterialTheme.typography.titleLarge)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        action()
    }
}

/**
 * Collects an API key for one connector. Done is enabled only for a non-blank key while no save is
 * running, and the typed text goes to onSave unchanged.
 */
@Composable
private fun ApiKeyDialog(def: ConnectorDefinition, saving: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on the slug, so opening the dialog for a different connector starts with an empty
    // field.
    var key by remember(def.slug) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Connect ${def.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                (def.helpText ?: def.helpUrl)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Single-line field whose text is masked on screen by
                // PasswordVisualTransformation. The state keeps the real key.
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    label = { Text("API key") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(key) }, enabled = key.isNotBlank() && !saving, content = ConnectorsScreenComposables.doneLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ConnectorsScreenComposables.dialogCancelLabel) },
    )
}
