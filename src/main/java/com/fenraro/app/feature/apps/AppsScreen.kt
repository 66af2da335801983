/*
 * Renders the Apps area of a workspace: a searchable grid of installed and catalog apps, plus
 * drill-down pages picked from the view model's state. AppsScreen binds an AppsViewModel to the
 * current workspace, loads apps once, and feeds it realtime events while it is on screen. State
 * flows one way: the view model's state is collected, and user actions go back as calls on the
 * view model or as coroutines on the screen's scope. AppsHub draws the grid from that state, and
 * the card and row helpers below it are shared with other pages in the feature.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.realtime.ofType
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.CenteredMessage
import com.fenraro.app.ui.MessageEffects
import kotlinx.coroutines.launch

@Composable
fun AppsScreen(vm: AppsViewModel, context: FeatureContext, onBack: () -> Unit) {
    // Collection pauses when the lifecycle drops below started, so the UI reads the latest state
    // only while visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // Saveable, so the admin page stays open across configuration changes; it is the only
    // navigation flag kept here rather than in the view model.
    var showAdmin by rememberSaveable { mutableStateOf(false) }

    // Keyed on the workspace id, so switching workspaces re-runs this block, while recompositions
    // for the same workspace do not.
    LaunchedEffect(context.workspace.id) {
        vm.setWorkspace(context.workspace.id, context.workspace.myRole)
        // The workspace is set before the check, so a reload uses the new id; the hasLoaded guard
        // skips a second fetch when state already holds loaded data.
        if (!vm.state.value.hasLoaded) vm.loadApps()
    }

    DisposableEffect(vm) {
        // Only events whose types are listed in LIVE_EVENTS reach the view model; attachment is
        // tied to the vm key, so a new view model instance re-attaches.
        vm.attach(context.realtime.events.ofType(*AppsViewModel.LIVE_EVENTS))
        // The returned value is the dispose result, so leaving composition or changing vm detaches
        // the event stream.
        DetachAppsOnDispose(vm)
    }

    // Rebuilt only when the container changes, so the launcher keeps the same auth URL for the
    // container's lifetime.
    val launcher = remember(context.container) {
        HostedAppLauncher(context.container.appAuthUrl)
    }
    val snackbarHostState = remember { SnackbarHostState() }
    MessageEffects(snackbarHostState, state.error, state.notice, vm::clearError, vm::clearNotice)

    // Read here because a CompositionLocal can only be read during composition, not inside the
    // coroutine that later opens the app.
    val uriContext = LocalContext.current
    val scope = rememberCoroutineScope()

    fun openApp(app: HostedApp) {
        // Runs on the composition-bound scope, so an open still in progress is cancelled if the
        // screen leaves composition.
        scope.launch(block = OpenHostedApp(launcher, app, vm, snackbarHostState, uriContext))
    }

    // Internal nav
    when {
        // Branch order is a priority order: logs, then secrets, access and routes each override
        // everything below, so at most one page shows even if several are non-null.
        state.logs != null -> AppLogsPage(vm, state, snackbarHostState)
        state.secrets != null -> AppSecretsPage(vm, state, snackbarHostState)
        state.access != null -> AppAccessPage(vm, state, snackbarHostState)
        state.routes != null -> AppRoutesPage(vm, state, snackbarHostState)
        // Both flags are needed; if admin rights are lost while showAdmin is true, the hub shows
        // again without clearing the flag.
        showAdmin && state.isWorkspaceAdmin -> {
            // Registered only while the admin page is composed, so system back closes the admin
            // page instead of leaving the screen.
            BackHandler { showAdmin = false }
            AppAdminPage(
                vm,
                state,
                snackbarHostState,
                { showAdmin = false },
                ::openApp
            )
        }
        else -> AppsHub(
            model = vm,
            state = state,
            snackbarHostState = snackbarHostState,
            onBack = onBack,
            onOpenAdmin = { showAdmin = true },
            onOpenApp = ::openApp
        )
    }
}

@Composable
private fun AppsHub(
    model: AppsViewModel,
    state: AppsState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenApp: (HostedApp) -> Unit
) {
    // The trailing lambda is the actions slot; non-admins get an empty slot.
    AreaScaffold(
        "Apps",
        onBack,
        snackbarHostState,
        {
            if (state.isWorkspaceAdmin) {
                // The only entry to the admin page from the hub.
                TextButton(onClick = onOpenAdmin) { Text("Manage") }
            }
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isLoading && state.hasLoaded,
            onRefresh = { model.launch(RefreshHubApps()) },
            modifier = Modifier.padding(padding).fillMaxSize()
        ) {
            // Spinner only for the first load: once hasLoaded is true, reloads show the
            // pull-to-refresh indicator instead, because isRefreshing above also requires
            // hasLoaded.
            if (state.isLoading && state.apps.isEmpty() && !state.hasLoaded) {
                Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            } else if (state.hasLoaded && state.installedApps.isEmpty() && state.availableApps.isEmpty()) {
                // Checks the unfiltered lists, so a search that hides everything falls through to
                // the grid and its "No matches" row instead.
                CenteredMessage(
                    "No apps available",
                    "Ask a workspace admin to install apps"
                )
            } else {
                // Column count follows width: with 16dp padding on each side, a 360dp-wide screen
                // leaves 328dp, and (328 + 12) / (150 + 12) gives two columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 150.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Search field (full-width)
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The callback is remembered per model, so the field does not get a new
                        // lambda on each keystroke's recomposition.
                        OutlinedTextField(
                            value = state.search,
                            onValueChange = remember(model) { SetAppSearch(model) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Search") },
                            singleLine = true
                        )
                    }

                    // Installed section
                    if (state.filteredInstalledApps.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text("Installed", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        }
                        // Captured once so count, key, contentType and cell content all index the
                        // same list instance.
                        val filteredInstalledApps = state.filteredInstalledApps
                        // Keys are the app ids, letting the grid keep each card's position and
                        // state when the filtered list reorders or shrinks.
                        items(
                            count = filteredInstalledApps.size,
                            key = InstalledAppKeyAt(
                                { app: HostedApp -> app.id },
                                filteredInstalledApps
                            ),
                            contentType = InstalledAppContentTypeAt(
                                InstalledAppNullContentType,
                                filteredInstalledApps
                            ),
                            itemContent = { InstalledAppCell(
                                filteredInstalledApps,
                                state,
                                onOpenApp
                            )(this, it) }
                        )
                    }

                    // Available in catalog (not installed)
                    if (state.filteredAvailableApps.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text("Available", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        }
                        // Same single capture as the installed list, for the same indexing reason.
                        val filteredAvailableApps = state.filteredAvailableApps
                        // The "c-" prefix keeps catalog keys distinct from installed ids, because
                        // lazy grid keys must be unique across every item; two catalog entries
                        // with the same type would produce a duplicate key, which the grid
                        // rejects.
                        items(
                            count = filteredAvailableApps.size,
                            key = AvailableAppKeyAt(
                                { entry: AppCatalogEntry -> "c-${entry.type}" },
                                filteredAvailableApps
                            ),
                            contentType = AvailableAppContentTypeAt(
                                AvailableAppNullContentType,
                                filteredAvailableApps
                            ),
                            itemContent = { AvailableAppCell(
                                filteredAvailableApps
                            )(this, it) }
                        )
                    }

                    // Empty search result
                    if (state.search.isNotBlank() &&
                        state.filteredInstalledApps.isEmpty() &&
                        state.filteredAvailableApps.isEmpty()
                    ) {
                        // Spans the full row so the message is not squeezed into one column cell.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text("No matches", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Installed app card (clickable, status dot, hostname)
// ---------------------------------------------------------------------------

@Composable
internal fun InstalledAppCard(
    app: HostedApp,
    entry: AppCatalogEntry?,
    onClick: () -> Unit
) {
    // The whole card is the tap target; the click is handed to the caller.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp, horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Prefer the catalog's icon letter when available
            LetterTile(
                entry?.iconLetter ?: app.iconLetter,
                52.dp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                app.displayName,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // Status comes from the installed app itself, not the catalog entry.
            StatusDotLabel(app.appStatus)
            Spacer(Modifier.height(4.dp))
            // Hostname is clipped to one line so long names do not change the card height.
            Text(
                app.hostname,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Available (not installed) app card; dimmed, not clickable
// ---------------------------------------------------------------------------

@Composable
internal fun AvailableAppCard(entry: AppCatalogEntry) {
    // The half-alpha container and the missing clickable modifier mark the entry as not yet
    // usable.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp, horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The third argument is passed as true only here, for the not-installed card.
            LetterTile(entry.iconLetter, 52.dp, true)
            Spacer(Modifier.height(10.dp))
            Text(
                entry.name,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Allows two lines, with an ellipsis after that, so a long description cannot make
            // this card much taller than the others.
            Text(
                entry.description,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Ask admin to install",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Shared helpers
// ---------------------------------------------------------------------------

@Composable
fun LabeledRow(label: String, value: String) {
    // Top alignment keeps the label level with the first line when the value wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 120dp width lines up values in a column when several rows are stacked.
        Text(
            label,
            modifier = Modifier.width(120.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Weight takes all width left after the label, so long values wrap inside the row instead
        // of pushing it wider.
        Text(value, modifier = Modifier.weight(1f))
    }
}
