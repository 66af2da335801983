/*
 * Draws the Studio area: a list of the workspace's apps and, once one is opened, tabbed pages for
 * building, settings, deploys, monitoring and agent runs. StudioViewModel holds the open app and
 * its per-app data. AppsViewModel supplies the app list and members, and also owns the secrets,
 * access and routes pages, which replace the whole screen when any of them is set. Both models are
 * pointed at the workspace whenever it changes. Opening an app starts loading its agent, deploy
 * data, collaborators and agent runs. User actions run inside vm.launch or appsVm.launch blocks.
 */
package com.fenraro.app.feature.studio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.apps.AppAccessPage
import com.fenraro.app.feature.apps.AppRoutesPage
import com.fenraro.app.feature.apps.AppSecretsPage
import com.fenraro.app.feature.apps.AppsViewModel
import com.fenraro.app.feature.apps.AutoApproveTool
import com.fenraro.app.feature.apps.DeployRecord
import com.fenraro.app.feature.apps.HostedApp
import com.fenraro.app.feature.apps.LetterTile
import com.fenraro.app.feature.apps.StatusDotLabel
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.MessageEffects
import com.fenraro.app.ui.SectionLabel
import java.io.ByteArrayOutputStream
import com.fenraro.app.feature.studio.StudioScreenComposables as L

/** Studio: the workspace's apps, and for an open app its build agent, settings, deploys, monitor and agent runs. */
@Composable
fun StudioScreen(vm: StudioViewModel, appsVm: AppsViewModel, context: FeatureContext, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val apps by appsVm.state.collectAsStateWithLifecycle()
    // Remembered here and shared by the app pages and the scaffold, so messages appear on
    // whichever view is showing.
    val snackbarHostState = remember { SnackbarHostState() }
    // Turns state.error and state.notice into snackbar messages and passes the callbacks that
    // reset them.
    MessageEffects(snackbarHostState, state.error, state.notice, vm::clearError, vm::clearNotice)

    // Reruns only when the workspace id changes. setWorkspace is called on both models before
    // loadApps, so the apps load for the new workspace; AppsViewModel also receives the user's
    // role.
    LaunchedEffect(context.workspace.id) {
        vm.setWorkspace(context.workspace.id, context.workspace.slug)
        appsVm.setWorkspace(context.workspace.id, context.workspace.myRole)
        appsVm.loadApps()
    }
    // Opens the agent's DM with isDM set, using the agent's dmChannelId as the conversation id.
    fun openChat(agent: StudioAgentInfo) = context.openConversation(ConversationRef(agent.dmChannelId, agent.name, isDM = true))

    // The apps area's pages for access, environment and public routes, opened from the settings tab.
    when {
        // Checked in this order, so when several are set, secrets wins over access and access wins
        // over routes. The return skips the rest of the Studio UI, including the new-app dialog.
        apps.secrets != null -> return AppSecretsPage(appsVm, apps, snackbarHostState)
        apps.access != null -> return AppAccessPage(appsVm, apps, snackbarHostState)
        apps.routes != null -> return AppRoutesPage(appsVm, apps, snackbarHostState)
    }

    val app = state.app
    // Local UI state; it resets if this composable leaves composition.
    var newAppOpen by remember { mutableStateOf(false) }
    // With an app open, system Back closes the app instead of leaving Studio; with no app open,
    // Back is left to outer handlers.
    if (app != null) BackHandler { vm.closeApp() }
    // The top bar's back button does the same: it closes an open app first, and only calls onBack
    // when no app is open.
    AreaScaffold(app?.displayName ?: "Studio", { if (app != null) vm.closeApp() else onBack() }, snackbarHostState) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (app == null) {
                AppList(vm, appsVm, onNewApp = { newAppOpen = true })
            } else {
                // Keyed on app.id, so switching apps reloads everything. ensureAgent is called
                // with create = false first, then deploy data, collaborators and agent runs, in
                // that order.
                LaunchedEffect(app.id) {
                    vm.ensureAgent(create = false)
                    vm.loadDeploy()
                    vm.loadCollaborators()
                    vm.loadAgentRuns()
                }
                // The selected index is the enum ordinal, and the row iterates StudioTab.entries,
                // so the tab order and the enum's declaration order are the same thing.
                ScrollableTabRow(selectedTabIndex = state.tab.ordinal, edgePadding = 8.dp) {
                    StudioTab.entries.forEach { t ->
                        Tab(selected = state.tab == t, onClick = { vm.selectTab(t) }, text = { Text(t.label) })
                    }
                }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Build, settings and monitor are single items. Deploy and agents add many
                    // items to this list, so long lists stay lazy.
                    when (state.tab) {
                        // ::openChat refers to the local function above, passed down so BuildTab
                        // can open the agent's DM.
                        StudioTab.BUILD -> item { BuildTab(vm, state, ::openChat) }
                        StudioTab.SETTINGS -> item { SettingsTab(vm, appsVm, state) }
                        // After a delete succeeds, the app list is reloaded through AppsViewModel.
                        StudioTab.DEPLOY -> deployTab(vm, state) { appsVm.launch { loadApps() } }
                        StudioTab.MONITOR -> item { MonitorTab(vm, app) }
                        StudioTab.AGENTS -> agentRuns(state)
                    }
                }
            }
        }
    }

    // The dialog closes before the launch. If startNewApp returns an agent, its build chat opens;
    // null opens nothing.
    if (newAppOpen) NewAppDialog(onDismiss = { newAppOpen = false }) { name, prompt ->
        newAppOpen = false
        vm.launch { startNewApp(name, prompt)?.let(::openChat) }
    }
}

@Composable
private fun AppList(vm: StudioViewModel, appsVm: AppsViewModel, onNewApp: () -> Unit) {
    val apps by appsVm.state.collectAsStateWithLifecycle()
    // An app's previews are listed in its Deploy tab, not as apps of their own.
    val installed = apps.installedApps.filterNot { it.isPreview == true }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Card(onClick = onNewApp, modifier = Modifier.fillMaxWidth(), content = L.newAppCard) }
        // The summary is computed from the filtered list, so previews are not counted.
        item { Text(StudioViewModel.runningSummary(installed), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        when {
            // At most one note shows: a spinner on the first load, a retry button when loading
            // failed and no apps are cached, or the empty note once loaded with no installed apps.
            apps.isLoading && !apps.hasLoaded -> item(content = L.loadingSpinner)
            apps.error != null && apps.apps.isEmpty() ->
                item { TextButton(onClick = { appsVm.launch { loadApps() } }, content = L.retryLabel) }
            apps.hasLoaded && installed.isEmpty() -> item(content = L.noAppsMessage)
        }
        items(installed, key = { it.id }) { app ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Each row shows the app's letter tile, name and status; only the Open button
                // opens the app, not the row itself.
                LetterTile(app.iconLetter)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(app.displayName, fontWeight = FontWeight.SemiBold)
                    StatusDotLabel(app.appStatus)
                }
                TextButton(onClick = { vm.openApp(app) }, content = L.openLabel)
            }
        }
    }
}

@Composable
private fun NewAppDialog(onDismiss: () -> Unit, onCreate: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var prompt by remember { mutableStateOf("") }
    // The name may be left blank; only a non-blank prompt enables Send.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = L.newAppTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = L.appNameLabel, singleLine = true)
                OutlinedTextField(prompt, { prompt = it }, label = L.promptLabel, minLines = 3)
            }
        },
        confirmButton = { TextButton(onClick = { onCreate(name, prompt) }, enabled = prompt.isNotBlank(), content = L.sendLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = L.newAppCancelLabel) },
    )
}

/** The app's build agent: its chat opens as a DM; a message can be sent from here. */
@Composable
private fun BuildTab(vm: StudioViewModel, state: StudioState, openChat: (StudioAgentInfo) -> Unit) {
    var text by remember { mutableStateOf("") }
    var confirmReset by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val agent = state.agent
        // The label shows, in order of precedence: setup in progress, then the agent's name, then
        // an invitation to create one.
        Text(
            when {
                state.isResolvingAgent -> "Setting up the build agent…"
                agent != null -> agent.name
                else -> "No build agent yet: send a message to create one."
            },
            fontWeight = FontWeight.SemiBold,
        )
        state.agentError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = L.changeRequestPlaceholder, minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The text is captured and the field cleared before the launch, so the message is
            // still sent even though the field empties at once.
            Button(
                onClick = { val t = text; text = ""; vm.launch { sendToAgent(t) } },
                enabled = text.isNotBlank() && !state.isResolvingAgent,
                content = L.sendLabel,
            )
            // The chat button appears only once an agent exists.
            if (agent != null) OutlinedButton(onClick = { openChat(agent) }, content = L.openBuildChatLabel)
            TextButton(onClick = { confirmReset = true }, enabled = !state.isResolvingAgent, content = L.resetAgentLabel)
        }
    }
    // Reset runs only after confirmation, and the dialog closes before the launch.
    if (confirmReset) AlertDialog(
        onDismissRequest = { confirmReset = false },
        title = L.resetAgentTitle,
        text = L.resetAgentText,
        confirmButton = { TextButton(onClick = { confirmReset = false; vm.launch { resetAgent() } }, content = L.resetConfirmLabel) },
        dismissButton = { TextButton(onClick = { confirmReset = false }, content = L.resetCancelLabel) },
    )
}

/** Access, environment, public routes, branding, collaborators and auto-approved tools. */
@Composable
private fun SettingsTab(vm: StudioViewModel, appsVm: AppsViewModel, state: StudioState) {
    // Nothing is drawn until an app is open.
    val app = state.app ?: return
    val members by appsVm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembers which slot, icon or cover, the picker result is for, since the picker callback
    // receives only the uri.
    var brandingKind by remember { mutableStateOf("icon") }
    // Decodes the picked image and re-encodes it as JPEG at quality 90 before upload. A cancelled
    // pick, a stream that cannot be opened or an image that cannot be decoded gives null, and then
    // nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> BitmapFactory.decodeStream(s) } }
            ?.let { bmp -> ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray() }
        if (bytes != null) vm.launch { uploadBranding(brandingKind, bytes) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Access")
        Text("${app.access.label}: ${app.access.summary}")
        Row {
            // Each button opens one of the apps-area pages that StudioScreen checks before drawing
            // the tabs.
            TextButton(onClick = { appsVm.openAccess(app.id) }, content = L.changeAccessLabel)
            TextButton(onClick = { appsVm.openSecrets(app.id) }, content = L.editEnvironmentLabel)
            TextButton(onClick = { appsVm.openRoutes(app.id) }, content = L.editPublicRoutesLabel)
        }
        SectionLabel("Branding")
        // Both slots use the same row. Remove appears only when that slot has an image URL, and
        // both buttons are disabled while an action runs.
        for ((kind, url) in listOf("icon" to app.iconUrl, "cover" to app.coverUrl)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (kind == "icon") "Icon" else "Cover", Modifier.weight(1f))
                TextButton(onClick = { brandingKind = kind; picker.launch("image/*") }, enabled = !state.isPerformingAction, content = L.uploadLabel)
                if (url != null) TextButton(onClick = { vm.launch { removeBranding(kind) } }, enabled = !state.isPerformingAction, content = L.removeBrandingLabel)
            }
        }
        SectionLabel("Collaborators")
        state.collaborators.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, Modifier.weight(1f))
                TextButton(onClick = { vm.launch { removeCollaborator(c.id) } }, content = L.removeCollaboratorLabel)
            }
        }
        // Candidates leave out members with an LLM model set and anyone who is already a
        // collaborator; an empty display name falls back to the email.
        members.members.filter { m -> m.botLlmModel == null && state.collaborators.none { it.id == m.userId } }.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(m.displayName.ifEmpty { m.email }, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = { vm.launch { addCollaborator(m.userId) } }) { Text("Add") }
            }
        }
        SectionLabel("Auto-approve agent tools")
        // A "*" entry turns on All tools and also shows every individual tool switch as on.
        val approved = app.autoApproveTools.orEmpty()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("All tools", Modifier.weight(1f))
            Switch(checked = "*" in approved, onCheckedChange = { vm.launch { toggleAutoApprove("*") } })
        }
        AutoApproveTool.all.forEach { tool ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tool.label)
                    Text(tool.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Each switch toggles only its own tool id, but while "*" is present every switch
                // shows as on.
                Switch(checked = "*" in approved || tool.id in approved, onCheckedChange = { vm.launch { toggleAutoApprove(tool.id) } })
            }
        }
    }
}

/** Lifecycle actions, previews, deploy history (with roll back) and recent commits. */
private fun LazyListScope.deployTab(vm: StudioViewModel, state: StudioState, onDeleted: () -> Unit) {
    item {
        var confirmDelete by remember { mutableStateOf(false) }
        val app = state.app
        // One busy flag disables every lifecycle button while any action is running.
        val busy = state.isPerformingAction
        Row {
            TextButton(onClick = { vm.launch { redeploy() } }, enabled = !busy, content = L.redeployLabel)
            // Start shows only when the status reports canStart; otherwise, including when there
            // is no app, Stop shows.
            if (app?.appStatus?.canStart == true) TextButton(onClick = { vm.launch { start() } }, enabled = !busy, content = L.startLabel)
            else TextButton(onClick = { vm.launch { stop() } }, enabled = !busy, content = L.stopLabel)
            TextButton(onClick = { confirmDelete = true }, enabled = !busy, content = L.deleteLabel)
        }
        // onDeleted runs only when delete returns true.
        if (confirmDelete) AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${app?.displayName}?") },
            text = L.deleteAppText,
            confirmButton = { TextButton(onClick = { confirmDelete = false; vm.launch { if (delete()) onDeleted() } }, content = L.deleteConfirmLabel) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = L.deleteCancelLabel) },
        )
    }
    if (state.previews.isNotEmpty()) {
        item(content = L.previewsHeader)
        items(state.previews, key = { "preview-${it.id}" }) { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.previewLabel ?: p.subdomain, Modifier.weight(1f))
                // Promote acts on this preview and is disabled while another action runs.
                TextButton(onClick = { vm.launch { promote(p) } }, enabled = !state.isPerformingAction, content = L.promoteLabel)
            }
        }
    }
    item(content = L.deployHistoryHeader)
    // A spinner shows only while history loads with nothing cached, otherwise an empty note; any
    // loaded rows follow in either case.
    when {
        state.isLoadingHistory && state.deployHistory.isEmpty() -> item(content = L.historySpinner)
        state.deployHistory.isEmpty() -> item(content = L.noDeploysText)
    }
    items(state.deployHistory, key = { "deploy-${it.id}" }) { record -> DeployRow(vm, record, state.isPerformingAction) }
    // The header is the repository name, or Commits when that name is empty.
    item { SectionLabel(state.commitsRepo.ifEmpty { "Commits" }, Modifier.padding(top = 8.dp)) }
    if (state.commits.isEmpty()) item(content = L.noCommitsText)
    // Each commit shows its short sha and only the first line of its message.
    items(state.commits, key = { "commit-${it.sha}" }) { c ->
        Text("${c.shortSha}  ${c.message.lineSequence().firstOrNull().orEmpty()}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun DeployRow(vm: StudioViewModel, record: DeployRecord, busy: Boolean) {
    var confirm by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${record.action} · ${record.result}", fontWeight = FontWeight.SemiBold)
            Text(listOfNotNull(record.created, record.triggeredByName, record.imageTag).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            record.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        // Roll back is offered only on successful records, and only after confirmation.
        if (record.isSuccess) TextButton(onClick = { confirm = true }, enabled = !busy, content = L.rollBackLabel)
    }
    // The dialog names the record by its created time, or its id when there is none, and adds the
    // image tag in parentheses when there is one.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = L.rollBackTitle,
        text = { Text("Redeploy the version of ${record.created ?: record.id}${record.imageTag?.let { " ($it)" }.orEmpty()}.") },
        confirmButton = { TextButton(onClick = { confirm = false; vm.launch { rollback(record) } }, content = L.rollBackConfirmLabel) },
        dismissButton = { TextButton(onClick = { confirm = false }, content = L.rollBackCancelLabel) },
    )
}

/** Status, uptime and the log-stream command. */
@Composable
private fun MonitorTab(vm: StudioViewModel, app: HostedApp) {
    val clipboard = LocalClipboardManager.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StatusDotLabel(app.appStatus)
        // uptime may return null, and then no uptime line shows.
        StudioViewModel.uptime(app.startedAt)?.let { Text("Up $it") }
        app.healthStatus?.forEach { (service, health) -> Text("$service: $health", style = MaterialTheme.typography.bodySmall) }
        app.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SectionLabel("Stream logs")
        // Copies the log-stream curl command to the clipboard only when createLogCurl returns one.
        TextButton(
            onClick = { vm.launch { createLogCurl()?.let { clipboard.setText(AnnotatedString(it)) } } },
            content = L.copyCurlLabel,
        )
    }
}

private fun LazyListScope.agentRuns(state: StudioState) {
    // The spinner shows only when no runs are cached; runs with no summary are shown by their id.
    if (state.isLoadingAgentRuns && state.agentRuns.isEmpty()) item(content = L.loadingSpinner)
    else if (state.agentRuns.isEmpty()) item { Text("No agent runs yet", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    items(state.agentRuns, key = { it.id }) { run ->
        Column {
            Text(run.summary ?: run.id, fontWeight = FontWeight.SemiBold)
            Text(listOfNotNull(run.status, run.startedAt).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
    }
}
