/*
 * Compose screens for administering hosted apps: a list page with a + menu and its install, import
 * and definitions dialogs, a card per installed app, and full-page editors for logs, secrets,
 * access and public routes. Every screen reads an AppsState snapshot and sends work to
 * AppsViewModel, mostly as action objects passed to vm.launch and in a few places through direct
 * setters. Each editor page renders nothing until its slice of state (logs, secrets, access or
 * routes) is non-null. Both back and the scaffold's close call the matching close method. Local
 * remembered state only tracks open menus, dialogs and draft text.
 */
package com.fenraro.app.feature.apps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.CenteredMessage
import com.fenraro.app.ui.Confirmation
import com.fenraro.app.ui.ConfirmationDialog
import com.fenraro.app.ui.SectionLabel
import com.fenraro.app.ui.theme.NzeroColors
import com.fenraro.app.feature.apps.AppAdminScreenLabels as Labels

/** Admin page of the apps area: installed apps with their actions, install, import and definitions. */
@Composable
fun AppAdminPage(
    vm: AppsViewModel,
    state: AppsState,
    snackbar: SnackbarHostState,
    onClose: () -> Unit,
    onOpenApp: (HostedApp) -> Unit,
) {
    // These flags are kept as MutableState objects rather than delegated vars so the objects
    // themselves can be handed on. AdminAppRow, the dialogs and the launched actions can then
    // write them.
    val confirm = remember { mutableStateOf<Confirmation?>(null) }
    val toUninstall = remember { mutableStateOf<HostedApp?>(null) }
    val installOpen = remember { mutableStateOf(false) }
    val importOpen = remember { mutableStateOf(false) }
    // These two flags never leave this function, so delegated vars are enough; the definitions
    // dialog closes through its onDone callback.
    var definitionsOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // The action slot holds the + menu. Each item collapses the menu before raising its dialog
    // flag, so the dropdown is gone when the dialog shows.
    AreaScaffold("Manage apps", onClose, snackbar, {
        Box {
            IconButton(onClick = { menuOpen = true }, content = Labels.addMenuIcon)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = Labels.installAppMenuLabel, onClick = { menuOpen = false; installOpen.value = true })
                DropdownMenuItem(text = Labels.importFromGiteaMenuLabel, onClick = { menuOpen = false; importOpen.value = true })
                DropdownMenuItem(text = Labels.appDefinitionsMenuLabel, onClick = { menuOpen = false; definitionsOpen = true })
            }
        }
    }) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isLoading && state.hasLoaded,
            onRefresh = { vm.launch(RefreshAdminApps()) },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            val apps = state.installedApps
            // The empty message waits for hasLoaded, so a list that has not loaded yet shows as an
            // empty LazyColumn rather than "No apps installed". For the same reason, the
            // pull-to-refresh spinner above only shows for reloads after the first load.
            if (state.hasLoaded && apps.isEmpty()) {
                CenteredMessage("No apps installed", "Install one from the + menu")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The row builder is handed confirm and toUninstall, the same states the two
                    // dialogs below read.
                    val row = AdminAppRow(
                        apps, state, onOpenApp, vm, confirm, toUninstall,
                    )
                    // Keying by app id keeps each card's remembered state, such as its open menu,
                    // with its app when the list changes. Duplicate ids would make LazyColumn
                    // throw.
                    items(apps.size, key = { apps[it].id }) { row(this, it) }
                }
            }
        }
    }

    // Shown whenever confirm holds a value; dismissing it clears the value.
    ConfirmationDialog(confirm.value) { confirm.value = null }

    // Confirming clears toUninstall before launching UninstallApp, so the dialog closes at once
    // instead of staying up while the action runs.
    toUninstall.value?.let { app ->
        AlertDialog(
            onDismissRequest = { toUninstall.value = null },
            title = Labels.uninstallDialogTitle,
            text = { Text("${app.displayName} (${app.hostname}) is removed with its data.") },
            confirmButton = {
                TextButton(onClick = {
                    toUninstall.value = null
                    vm.launch(UninstallApp(app))
                }, content = Labels.uninstallConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { toUninstall.value = null }, content = Labels.cancelLabel) },
        )
    }

    // Each dialog leaves composition when its flag is false, so its drafts reset on every reopen.
    // The install and import actions also receive the flag object.
    if (installOpen.value) InstallDialog(vm, state, installOpen)
    if (importOpen.value) ImportDialog(vm, state, importOpen)
    if (definitionsOpen) DefinitionsDialog(vm, state) { definitionsOpen = false }
}

@Composable
private fun InstallDialog(vm: AppsViewModel, state: AppsState, installOpen: MutableState<Boolean>) {
    // Starts on the first available app's type, then the first catalog entry's, else "". An empty
    // type keeps Install disabled. Because remember computes it once, later catalog changes do not
    // reset the choice.
    var type by remember { mutableStateOf(state.availableApps.firstOrNull()?.type ?: state.catalog.firstOrNull()?.type ?: "") }
    var sub by remember { mutableStateOf("") }
    // Install is enabled only with a type, a non-blank subdomain and no action in flight. Pressing
    // it launches the action but does not clear installOpen here.
    AlertDialog(
        onDismissRequest = { installOpen.value = false },
        title = Labels.installDialogTitle,
        text = {
            Column {
                // One radio row per catalog entry. Tapping either the whole row or the radio
                // selects that type.
                state.catalog.forEach { entry ->
                    Row(
                        Modifier.fillMaxWidth().clickable { type = entry.type },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = type == entry.type, onClick = { type = entry.type })
                        Text(entry.name)
                    }
                }
                // The subdomain is passed on exactly as typed; only its non-blank check happens
                // here.
                OutlinedTextField(
                    value = sub,
                    onValueChange = { sub = it },
                    label = Labels.subdomainFieldLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.launch(InstallAppAndCloseDialog(type, sub, installOpen)) },
                enabled = type.isNotEmpty() && sub.isNotBlank() && !state.isPerformingAction,
            ) { Text("Install") }
        },
        dismissButton = { TextButton(onClick = { installOpen.value = false }, content = Labels.installCancelLabel) },
    )
}

@Composable
private fun ImportDialog(vm: AppsViewModel, state: AppsState, importOpen: MutableState<Boolean>) {
    var repo by remember { mutableStateOf("") }
    // Import is enabled for non-blank repository text while no other action is running, and
    // launching passes importOpen along with the text.
    AlertDialog(
        onDismissRequest = { importOpen.value = false },
        title = Labels.importDialogTitle,
        text = {
            OutlinedTextField(
                value = repo,
                onValueChange = { repo = it },
                label = Labels.giteaRepositoryFieldLabel,
                placeholder = Labels.repositoryPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { vm.launch(ImportDefinitionAndCloseDialog(repo, importOpen)) },
                enabled = repo.isNotBlank() && !state.isPerformingAction,
                content = Labels.importConfirmLabel,
            )
        },
        dismissButton = { TextButton(onClick = { importOpen.value = false }, content = Labels.importCancelLabel) },
    )
}

@Composable
private fun DefinitionsDialog(vm: AppsViewModel, state: AppsState, onDone: () -> Unit) {
    // The definition waiting for confirmation; null means no removal prompt is showing.
    var toRemove by remember { mutableStateOf<AppDefinition?>(null) }
    AlertDialog(
        onDismissRequest = onDone,
        title = Labels.definitionsDialogTitle,
        text = {
            Column {
                // Remove only stages the definition in toRemove; nothing is deleted until the
                // second dialog is confirmed.
                state.definitions.forEach { def ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(def.displayName, modifier = Modifier.weight(1f))
                        TextButton(onClick = { toRemove = def }, content = Labels.removeDefinitionLabel)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone, content = Labels.definitionsDoneLabel) },
    )
    // Confirming clears toRemove first and then launches removal by slug. The definitions dialog
    // stays open underneath.
    toRemove?.let { def ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            title = { Text("Remove ${def.displayName}?") },
            text = Labels.removeDefinitionText,
            confirmButton = {
                TextButton(onClick = {
                    toRemove = null
                    vm.launch(RemoveAppDefinition(def.slug))
                }, content = Labels.removeDefinitionConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { toRemove = null }, content = Labels.cancelLabel) },
        )
    }
}

/** One installed app with its status and actions. */
@Composable
fun AppAdminCard(
    app: HostedApp,
    enabled: Boolean,
    onOpen: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRedeploy: () -> Unit,
    onLogs: () -> Unit,
    onSecrets: () -> Unit,
    onAccess: () -> Unit,
    onRoutes: () -> Unit,
    onUninstall: () -> Unit,
) {
    // Each card keeps its own menu flag; the keyed list rows keep it attached to the right app.
    var menuOpen by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LetterTile(app.iconLetter)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(app.displayName, fontWeight = FontWeight.SemiBold)
                    StatusDotLabel(app.appStatus)
                    Text(app.hostname, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                }
                Box {
                    // A false enabled disables the overflow menu together with Start, Stop and
                    // Redeploy.
                    IconButton(onClick = { menuOpen = true }, enabled = enabled, content = Labels.moreMenuIcon)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = Labels.secretsMenuLabel, onClick = { menuOpen = false; onSecrets() })
                        DropdownMenuItem(text = Labels.accessMenuLabel, onClick = { menuOpen = false; onAccess() })
                        DropdownMenuItem(text = Labels.publicRoutesMenuLabel, onClick = { menuOpen = false; onRoutes() })
                        DropdownMenuItem(text = Labels.uninstallMenuLabel, onClick = { menuOpen = false; onUninstall() })
                    }
                }
            }
            // A blank error message is skipped rather than drawn as empty red text.
            app.errorMessage?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = NzeroColors.danger, style = MaterialTheme.typography.bodySmall)
            }
            // Open needs RUNNING status and ignores enabled; Logs is always clickable.
            Row {
                TextButton(onClick = onOpen, enabled = app.appStatus == AppStatus.RUNNING, content = Labels.openButtonLabel)
                // Start shows when the status allows it; otherwise Stop shows, enabled only for an
                // active status. So a status that can neither start nor is active gets a disabled
                // Stop.
                if (app.appStatus.canStart) {
                    TextButton(onClick = onStart, enabled = enabled, content = Labels.startButtonLabel)
                } else {
                    TextButton(onClick = onStop, enabled = enabled && app.appStatus.isActive, content = Labels.stopButtonLabel)
                }
                TextButton(onClick = onRedeploy, enabled = enabled, content = Labels.redeployButtonLabel)
                TextButton(onClick = onLogs, content = Labels.logsButtonLabel)
            }
        }
    }
}

/** Recent logs of one app, filtered by the search text and coloured by level. */
@Composable
fun AppLogsPage(vm: AppsViewModel, state: AppsState, snackbar: SnackbarHostState) {
    // Until the view model fills state.logs the page draws nothing.
    val logs = state.logs ?: return
    val clipboard = LocalClipboardManager.current
    BackHandler { vm.closeLogs() }
    AreaScaffold("Logs", vm::closeLogs, snackbar, {
        TextButton(onClick = { vm.launch(RefreshLogs()) }, content = Labels.refreshLogsLabel)
        // Copy joins logs.lines, the same list the LazyColumn below renders, with newlines.
        TextButton(onClick = { clipboard.setText(AnnotatedString(logs.lines.joinToString("\n"))) }, content = Labels.copyLogsLabel)
    }) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            // remember(vm) keeps one SetLogQuery callback per view model instead of building a new
            // one on each recomposition.
            OutlinedTextField(
                value = logs.query,
                onValueChange = remember(vm) { SetLogQuery(vm) },
                placeholder = Labels.searchLogsPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when logs.tail equals its count; tapping "500 lines" launches
                // ReloadLogsWithCount(500).
                items(TAILS.size) { i ->
                    val n = TAILS[i]
                    FilterChip(
                        selected = logs.tail == n,
                        onClick = { vm.launch(ReloadLogsWithCount(n)) },
                        label = { Text("$n lines") },
                    )
                }
            }
            // Level chips drive the search query. Tapping ERROR sets the query to "ERROR", and
            // tapping it again while the query equals it ignoring case sets it back to "". A typed
            // "error" also selects the ERROR chip, and at most one level chip is ever selected.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val levels = listOf(LogLevel.ERROR, LogLevel.WARN, LogLevel.INFO, LogLevel.DEBUG)
                items(levels.size) { i ->
                    val level = levels[i].name
                    FilterChip(
                        selected = logs.query.equals(level, true),
                        onClick = { vm.setLogQuery(if (logs.query.equals(level, true)) "" else level) },
                        label = { Text(level) },
                    )
                }
            }
            // The spinner shows only while loading with no logs at all, so a reload keeps the
            // previous lines on screen.
            if (logs.isLoading && logs.logs.isEmpty()) {
                Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            } else {
                val lines = logs.lines
                val row = LogLineRow(lines)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(lines.size) { row(this, it) }
                }
            }
        }
    }
}

/** Secrets of one app, per service, plus custom variables. */
@Composable
fun AppSecretsPage(vm: AppsViewModel, state: AppsState, snackbar: SnackbarHostState) {
    val sec = state.secrets ?: return
    // Drafts for the next custom variable; they survive recomposition and reset when the page
    // leaves composition.
    var name by remember { mutableStateOf("") }
    var value by remember { mutableStateOf("") }
    BackHandler { vm.closeSecrets() }
    AreaScaffold("Secrets", vm::closeSecrets, snackbar, {
        // Top-bar Save launches SaveSecretsAndClose, enabled by sec.canSave when no action is
        // running.
        TextButton(
            onClick = { vm.launch(SaveSecretsAndClose()) },
            enabled = sec.canSave && !state.isPerformingAction,
            content = Labels.saveLabel,
        )
    }) { padding ->
        if (sec.isLoading) {
            Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // While loading, the spinner replaces the content and the lambda returns early.
            return@AreaScaffold
        }
        // Maps each service name to its declared fields; without a response it is empty.
        val services = sec.response?.services.orEmpty()
        // Custom variables: typed values under keys that no declared field names.
        val custom = sec.values.flatMap { (service, vars) ->
            val declared = services[service].orEmpty().map { it.key }.toSet()
            // A variable is custom only if its value is non-empty and its key is not a declared
            // field of that service. For example, values {web: {PORT: "8080", FOO: "x"}} with web
            // declaring PORT give [(web, FOO)]. Clearing a custom value therefore drops it from
            // this list.
            vars.filter { (k, v) -> v.isNotEmpty() && k !in declared }.map { service to it.key }
        }
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // With no declared services a message stands in, but custom variables can still be
            // added below.
            if (services.isEmpty()) item(content = Labels.noSecretsMessage)
            services.forEach { (service, fields) ->
                item { SectionLabel(service, Modifier.padding(top = 8.dp)) }
                val row = SecretFieldRow(fields, sec, service, vm)
                // Keys join service and field key, e.g. "web/PORT", so the same field name in two
                // services stays distinct.
                items(fields.size, key = { "$service/${fields[it].key}" }) { row(this, it) }
            }
            item(content = Labels.customVariablesHeader)
            val customRow = CustomVariableRow(custom, vm)
            items(custom.size) { customRow(this, it) }
            item {
                Column {
                    // Leading and trailing whitespace is stripped on every change, so a space
                    // typed at the end disappears at once.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.trim() },
                        placeholder = Labels.variableNamePlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    SecretField(value, "Value") { value = it }
                    // A new variable goes under the first declared service, or under "custom" when
                    // none is declared, and then both drafts reset. Add needs a non-empty name and
                    // value.
                    TextButton(
                        onClick = {
                            vm.setSecret(services.keys.firstOrNull() ?: CUSTOM_SERVICE, name, value)
                            name = ""
                            value = ""
                        },
                        enabled = name.isNotEmpty() && value.isNotEmpty(),
                        content = Labels.addVariableLabel,
                    )
                }
            }
        }
    }
}

/** Access level of one app and, when restricted, the allowed users. */
@Composable
fun AppAccessPage(vm: AppsViewModel, state: AppsState, snackbar: SnackbarHostState) {
    // Nothing renders until the access slice is loaded.
    val access = state.access ?: return
    BackHandler { vm.closeAccess() }
    AreaScaffold("Access", vm::closeAccess, snackbar, {
        TextButton(
            onClick = { vm.launch(SaveAccessFromTopBar()) },
            enabled = access.canEdit && !state.isPerformingAction,
            content = Labels.saveLabel,
        )
    }) { padding ->
        val levels = AppAccessLevel.sheetOptions
        // The level is parsed from the stored level string; only RESTRICTED brings up the
        // allowed-users list.
        val selected = AppAccessLevel.from(access.level)
        // Guests are left out of the users that can be allowed.
        val members = state.members.filter { it.role != "guest" }
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item(content = Labels.accessLevelHeader)
            val levelRow = AccessLevelRow(levels, access, vm, selected)
            items(levels.size) { levelRow(this, it) }
            if (access.needsPublicWarning) {
                item { Text("Anyone with the link will be able to open this app.", color = NzeroColors.warn) }
            }
            if (selected == AppAccessLevel.RESTRICTED) {
                item(content = Labels.allowedUsersHeader)
                // An empty non-guest list shows the loading message, which is also what shows when
                // every member is a guest.
                if (members.isEmpty()) {
                    item(content = Labels.loadingMembersMessage)
                } else {
                    val memberRow = AllowedMemberRow(members, access, vm)
                    // Keyed by userId so each checkbox row stays with its member.
                    items(members.size, key = { members[it].userId }) { memberRow(this, it) }
                }
            }
            // The bottom Save uses the top-bar rule for enabling but launches its own action,
            // SaveAccessFromButton.
            item {
                Button(
                    onClick = { vm.launch(SaveAccessFromButton()) },
                    enabled = access.canEdit && !state.isPerformingAction,
                    modifier = Modifier.padding(top = 16.dp),
                    content = Labels.saveLabel,
                )
            }
        }
    }
}

/** Paths of one app that bypass authentication. */
@Composable
fun AppRoutesPage(vm: AppsViewModel, state: AppsState, snackbar: SnackbarHostState) {
    // Nothing renders until the routes slice is loaded.
    val routes = state.routes ?: return
    BackHandler { vm.closeRoutes() }
    AreaScaffold("Public Routes", vm::closeRoutes, snackbar, {
        TextButton(
            onClick = { vm.launch(SaveRoutesFromTopBar()) },
            enabled = !routes.isLoading && !state.isPerformingAction,
            content = Labels.saveLabel,
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item(content = Labels.publicPathsHeader)
            item(content = Labels.publicPathsHint)
            val paths = routes.paths
            val row = RouteRow(paths, vm)
            items(paths.size) { row(this, it) }
            item {
                // remember(vm) keeps a single AddRoute callback per view model across
                // recompositions.
                TextButton(onClick = remember(vm) { AddRoute(vm) }) {
                    Labels.addPathLabel()
                }
            }
            if (routes.exposesWholeApp) {
                item { Text("A route of /* exposes the whole app without login.", color = NzeroColors.warn) }
            }
            item {
                // Like the top-bar Save it waits for loading and any running action to finish, but
                // it launches SaveRoutesFromButton.
                Button(
                    onClick = { vm.launch(SaveRoutesFromButton()) },
                    enabled = !routes.isLoading && !state.isPerformingAction,
                    content = Labels.saveRoutesButtonLabel,
                )
            }
        }
    }
}

/** A masked single-line input for a secret value. */
@Composable
fun SecretField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // Masks the text and asks for a password keyboard; the caller owns the value and receives
    // every change.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Line counts offered as tail chips on the logs page.
 */
private val TAILS = listOf(100, 200, 500, 1000)
/**
 * Service that takes new custom variables when the secrets response declares no services.
 */
private const val CUSTOM_SERVICE = "custom"
