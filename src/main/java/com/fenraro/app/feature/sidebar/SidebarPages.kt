/*
 * Renders the full-screen pages the sidebar opens: new channel, new message and new agent, with
 * the account pages forwarded to ProfileSidebarPage. SidebarPageContent picks the page, and each
 * page wraps its form in PageScaffold, whose Cancel button calls onClose. The channel form keeps
 * its fields in remembered state holders and passes the holders themselves to a coroutine block
 * launched on env.scope. The agent form keeps everything in CreateAgentViewModel instead. It
 * closes itself once that model reports a created bot's user id, then opens a conversation with
 * the new bot.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.core.model.WorkspaceMember
import kotlinx.coroutines.launch

/** Shown when the server refused a channel name as taken. */
const val CHANNEL_NAME_TAKEN = "That name is already taken. Pick another one."

/**
 * The full-screen page [page] opened from the sidebar. The account pages (profile, invites,
 * devices) belong to the profile area and are reached through [ProfileSidebarPage].
 */
@Composable
fun SidebarPageContent(page: SidebarPage, env: SidebarEnv, onWorkspacesChanged: () -> Unit, onClose: () -> Unit) {
    // There is no else branch, so every SidebarPage value has to be listed here.
    when (page) {
        SidebarPage.CREATE_CHANNEL -> CreateChannelScreen(env, onClose)
        SidebarPage.NEW_DM -> NewDMScreen(env, onClose)
        SidebarPage.CREATE_AGENT -> CreateAgentScreen(env, onClose)
        // These four pages share one entry point and receive the page value so they can choose
        // their own content.
        SidebarPage.PROFILE, SidebarPage.INVITE, SidebarPage.SCAN_INVITE, SidebarPage.DEVICES ->
            ProfileSidebarPage(page, env, onWorkspacesChanged, onClose)
    }
}

/**
 * Hands the scaffold's inner padding to content as a ready Modifier that also fills the screen, so
 * each page applies it to its root instead of handling PaddingValues itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PageScaffold(title: String, onClose: () -> Unit, content: @Composable (Modifier) -> Unit) {
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { TextButton(onClick = onClose) { Text("Cancel") } }) },
    ) { padding -> content(Modifier.fillMaxSize().padding(padding)) }
}

/** New channel: name (normalized as typed), description, public or private. */
@Composable
fun CreateChannelScreen(env: SidebarEnv, onClose: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val isPrivate = remember { mutableStateOf(false) }
    // A name counts as taken when its normalized form is in this set, so "Team X" and "team-x" are
    // treated as the same name.
    val rejectedNames = remember { mutableStateOf(emptySet<String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Recomputed from the raw text on every recomposition. For example, "My Team" gives "my-team",
    // which drives the preview, the taken check and whether the button is enabled.
    val normalized = normalizeChannelName(name.value)
    val taken = normalized in rejectedNames.value
    PageScaffold("New channel", onClose) { modifier ->
        Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Editing the name clears any earlier error. The supporting line shows the taken
            // message, otherwise a #name preview of the normalized form, otherwise nothing.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it; error.value = null },
                label = { Text("Name") },
                singleLine = true,
                isError = taken,
                supportingText = { Text(if (taken) CHANNEL_NAME_TAKEN else if (normalized.isNotEmpty()) "#$normalized" else "") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                label = { Text("Description (optional)") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Private channel")
                    Text("Only invited people can see it.", style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = isPrivate.value, onCheckedChange = { isPrivate.value = it })
            }
            // Only editing the name clears this error; changing the description or the switch
            // leaves it in place.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // creating is set before the launch so the button is disabled on the same tap. The
            // launched block receives the state holders, not snapshots of their values. The button
            // needs a non-empty normalized name that is not taken and no create in flight.
            Button(
                onClick = {
                    creating.value = true
                    env.scope.launch(
                        block = CreateChannelFromForm(env, onClose, name, description, isPrivate, rejectedNames, error, creating),
                    )
                },
                enabled = normalized.isNotEmpty() && !taken && !creating.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (creating.value) "Creating…" else "Create channel") }
        }
    }
}

/** New message: pick a person to open (or start) the conversation with. */
@Composable
fun NewDMScreen(env: SidebarEnv, onClose: () -> Unit) {
    val state by env.vm.state.collectAsStateWithLifecycle()
    val filter = remember { mutableStateOf("") }
    // busy and error live here and are passed to NewDMMemberItem, so they are not lost when rows
    // scroll out of the list.
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Leaves out the current user and agents, then matches the display name against the search
    // text. Unlike SidebarState.people, guests stay in.
    val people: List<WorkspaceMember> = state.members
        .filter { it.userId != env.user.id && !it.isAgent() && it.displayName.matchesFilter(filter.value) }
    PageScaffold("New message", onClose) { modifier ->
        Column(modifier) {
            FilterField(filter.value, "Search people") { filter.value = it }
            error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            // Built once for each composition of this column and called as row(this, index) for
            // every item.
            val row = NewDMMemberItem(people, env, onClose, busy, error)
            LazyColumn(Modifier.fillMaxSize()) {
                // The empty note is an extra item; when people is non-empty it is not added.
                if (people.isEmpty()) item { SidebarEmpty("No one found") }
                // Rows are addressed by index. count, the key callable and the content-type
                // callable all use the same people list, so index i means the same member in each.
                items(
                    count = people.size,
                    key = NewDMMemberKey({ "n-${it.userId}" }, people),
                    contentType = NewDMMemberContentType(NewDMNoContentType, people),
                ) { row(this, it) }
            }
        }
    }
}

/** New agent: name, description, profile, provider and model from the server, sandbox size. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun CreateAgentScreen(env: SidebarEnv, onClose: () -> Unit) {
    val ws = env.workspace.id
    // Keyed by workspace, so each workspace has its own form. onCreated asks the sidebar view
    // model to fetch this workspace's members.
    val vm: CreateAgentViewModel = viewModel(
        key = "create-agent-$ws",
        factory = CreateAgentViewModel.factory(env.container.apiClient, ws, onCreated = { env.vm.fetchMembers(ws) }),
    )
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so models load once per view-model instance rather than on every recomposition.
    LaunchedEffect(vm) { vm.loadModels() }
    // Created: close the page and open the conversation with the new agent.
    LaunchedEffect(s.botUserId) {
        // Null until a bot exists. The effect reruns only when botUserId changes, so it acts once
        // for each new id.
        val bot = s.botUserId ?: return@LaunchedEffect
        onClose()
        env.messageUser(bot)
    }
    PageScaffold("New agent", onClose) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = s.name,
                    onValueChange = SetAgentName(vm),
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // The dice button sets the name through RandomAgentName; the field then shows the
                // new name from state.
                TextButton(onClick = RandomAgentName(vm)) { Text("🎲") }
            }
            OutlinedTextField(
                value = s.description,
                onValueChange = SetAgentDescription(vm),
                label = { Text("Description") },
                modifier = Modifier.fillMaxWidth(),
            )
            Text("Profile", style = MaterialTheme.typography.labelLarge)
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip for each AgentProfile entry, in declaration order; only the chip equal
                // to s.profile is selected.
                AgentProfile.entries.forEach { p ->
                    FilterChip(selected = s.profile == p, onClick = { vm.setProfile(p) }, label = { Text(p.label) })
                }
            }
            Text("Provider", style = MaterialTheme.typography.labelLarge)
            if (s.isLoadingModels) Text("Loading models…", style = MaterialTheme.typography.bodySmall)
            // Built once per composition and shared by every provider chip rather than created for
            // each chip.
            val pickProvider = SetAgentProvider(vm)
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                s.providers.forEach { p ->
                    FilterChip(selected = s.providerId == p.id, onClick = { pickProvider(p.id) }, label = { Text(p.label) })
                }
            }
            Text("Model", style = MaterialTheme.typography.labelLarge)
            val pickModel = SetAgentModel(vm)
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // If no provider matches, or the matching one has no models, no chips are shown,
                // so a blank model keeps canCreate false.
                s.provider?.models.orEmpty().forEach { m ->
                    FilterChip(selected = s.model == m, onClick = { pickModel(m) }, label = { Text(m) })
                }
            }
            Text("Sandbox", style = MaterialTheme.typography.labelLarge)
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each option is a (megabytes, label) pair. The chip equal to sandboxMb, which
                // defaults to 512, is selected.
                CreateAgentViewModel.SANDBOX_OPTIONS.forEach { (mb, label) ->
                    FilterChip(selected = s.sandboxMb == mb, onClick = { vm.setSandbox(mb) }, label = { Text(label) })
                }
            }
            s.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled through canCreate while models load or a create is running, so this button
            // cannot start two submits.
            Button(
                onClick = SubmitCreateAgent(vm),
                enabled = s.canCreate,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (s.isCreating) "Creating…" else "Create agent") }
        }
    }
}
