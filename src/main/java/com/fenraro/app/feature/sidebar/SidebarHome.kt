package com.fenraro.app.feature.sidebar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.profile.Avatar
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.workspace.WorkspaceIcon
import kotlinx.coroutines.launch

/** Unread count shown on a tab's badge; tabs without a count show 0. */
fun SidebarState.badge(tab: SidebarTab): Int =
    when (tab) {
        // Unread counts for agents are kept out of CHATS and shown only on the AGENTS badge.
        SidebarTab.CHATS -> totalChannelUnread + totalHumanDMUnread
        SidebarTab.AGENTS -> totalAgentUnread
        else -> 0
    }

/** Whether the current window is wide enough for the rail layout (see [isWideLayout]). */
@Composable
fun isWideWindow(): Boolean {
    // containerSize is in pixels. For example, 1680 px at density 2.0 becomes 840 dp.
    val size = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    return isWideLayout(
        with(density) { size.width.toDp() }.value.toInt(),
        with(density) { size.height.toDp() }.value.toInt(),
    )
}

/**
 * The sidebar shell: five tabs (Chats / Agents / Home / Apps / Workspace) over a
 * Scaffold, with a [SidebarPage] shown in place of the shell when a sub-page is open.
 *
 * On wide windows (see [isWideLayout]) the bottom [NavigationBar] swaps to a
 * [NavigationRail] and the tab content takes a fixed sidebar column, with
 * [openConversation] filling the remaining space as the main pane. On narrow widths the
 * shell stacks tab content + bottom nav, and [openConversation] is not shown.
 */
@Composable
fun SidebarHome(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    workspaceCount: Int,
    isDesktop: Boolean,
    vm: ChannelListViewModel,
    state: SidebarState,
    appAreas: List<FeatureArea>,
    onOpenFeature: (FeatureArea) -> Unit,
    onSwitchWorkspace: () -> Unit,
    onClose: () -> Unit,
    openConversation: (@Composable () -> Unit)? = null,
    offline: Boolean = false,
) {
    val tab = vm.tab.collectAsStateWithLifecycle()
    val page = vm.page.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // A new SidebarEnv is built on every recomposition, so it always holds the current parameters.
    val env = SidebarEnv(
        container = container,
        user = user,
        workspace = workspace,
        workspaceCount = workspaceCount,
        offline = offline,
        vm = vm,
        workspaceFeatures = appAreas,
        onOpenFeature = onOpenFeature,
        onOpenSwitcher = onSwitchWorkspace,
        openPage = vm::openPage,
        scope = scope,
        showError = { msg -> scope.launch(block = ShowErrorSnackbar(snackbar, msg)) },
    )

    // Read the page once, so the null check and SidebarPageContent see the same value.
    val activePage = page.value
    if (activePage != null) {
        // BackHandler is only registered while a page is open, so system back closes the page
        // before it leaves the shell.
        BackHandler { vm.openPage(null) }
        // With a main pane present, viewing is paused while the page covers it.
        if (openConversation != null) {
            // Keyed on Unit, so the pause runs once when the page opens and the resume runs once
            // when it closes, even across recompositions. The value from pauseViewing is handed
            // back to resumeViewing, so a resume only undoes this pause.
            DisposableEffect(Unit) {
                val paused = vm.pauseViewing()
                ResumePausedViewing(paused, vm)
            }
        }
        SidebarPageContent(page = activePage, env = env, onWorkspacesChanged = onClose) { vm.openPage(null) }
        // Returning early means the Scaffold, the nav bar and the main pane are not composed at
        // all while a page is open. The page replaces the whole shell on every width.
        return
    }

    val isWide = isDesktop || isWideWindow()

    Scaffold(
        bottomBar = {
            if (!isWide) {
                NavigationBar {
                    // The order of the enum entries sets the order of the tabs in both the bar and
                    // the rail.
                    SidebarTab.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = tab.value == entry,
                            onClick = { vm.selectTab(entry) },
                            icon = { TabIcon(entry, state.badge(entry)) },
                            label = { Text(entry.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (isWide) {
            Row(Modifier.fillMaxSize().padding(padding)) {
                NavigationRail {
                    SidebarTab.entries.forEach { entry ->
                        NavigationRailItem(
                            selected = tab.value == entry,
                            onClick = { vm.selectTab(entry) },
                            icon = { TabIcon(entry, state.badge(entry)) },
                            label = { Text(entry.label) },
                        )
                    }
                }
                // On wide layouts the tab content has a fixed 360 dp column. The weighted main
                // pane takes the width that is left, for example 840 − 360 − the rail and divider.
                Box(Modifier.width(360.dp).fillMaxHeight()) {
                    TabContent(tab.value, env, state)
                }
                VerticalDivider()
                // Main pane: the supplied content, or a placeholder when none is given.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    if (openConversation != null) {
                        openConversation()
                    } else {
                        Text(
                            "Select a conversation",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        } else {
            Box(Modifier.fillMaxSize().padding(padding)) {
                TabContent(tab.value, env, state)
            }
        }
    }
}

/**
 * Session-scoped effects for the sidebar shell: theme workspace scoping, theme sync
 * and the work done when the app comes back to the foreground.
 */
@Composable
fun SidebarSessionEffects(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    vm: ChannelListViewModel,
) {
    val scope = rememberCoroutineScope()
    val slug = workspace.slug

    // Scope the theme manager to the current workspace; a blank slug clears it.
    LaunchedEffect(slug) {
        // The body reads workspace.slug, which here is the same value as the slug key.
        container.themeManager.setActiveWorkspace(workspace.slug.ifBlank { null })
    }

    // Re-sync themes with the server whenever the user changes.
    LaunchedEffect(user.id) {
        container.themeManager.syncWithServer()
    }

    // On every ON_START after the first one, reload the session model and refresh
    // the session; the first start only marks the flag.
    val firedOnce = remember(user.id) { mutableStateOf(false) }
    // The first ON_START happens with the initial composition, which has just loaded. Only later
    // starts, such as returning from the background, reload and refresh.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        if (!firedOnce.value) { firedOnce.value = true; return@LifecycleEventEffect }
        // These are separate launches, so a failure or delay in one does not hold up the other.
        scope.launch(block = RefreshOnForeground(vm))
        scope.launch(block = SyncServerTheme(container))
    }
}

@Composable
private fun TabIcon(tab: SidebarTab, count: Int) {
    // The badge is hidden when the count is zero or below. Counts above 99 are capped at "99+", so
    // 150 shows as "99+".
    BadgedBox(badge = { if (count > 0) Badge { Text(if (count > 99) "99+" else count.toString()) } }) {
        Text(tab.glyph, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun TabContent(tab: SidebarTab, env: SidebarEnv, state: SidebarState) {
    when (tab) {
        SidebarTab.CHATS -> ChatsTab(env, state)
        SidebarTab.AGENTS -> AgentsTab(env, state)
        SidebarTab.HOME -> HomeTab(env, state)
        SidebarTab.APPS -> AppsTab(env, state)
        SidebarTab.WORKSPACE -> WorkspaceTab(env)
    }
}

/** Workspace header: workspace chip (opens the switcher), an optional action button and the avatar (opens Profile). */
@Composable
fun WorkspaceHeader(env: SidebarEnv, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).clickable(onClick = env.onOpenSwitcher), verticalAlignment = Alignment.CenterVertically) {
            WorkspaceIcon(env.workspace, 32.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(env.workspace.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                if (env.offline) Text("Offline", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            Text(" ▾", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The button shows only when both the label and the handler are set. If either one is
        // missing, nothing is shown.
        if (onAction != null && actionLabel != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
        // Padding is applied after clickable, so the 8 dp gap sits inside the clickable area.
        Box(Modifier.clickable { env.openPage(SidebarPage.PROFILE) }.padding(start = 8.dp)) {
            Avatar(env.user.avatarUrl, env.user.displayName.orEmpty(), 32.dp, env.container.imageLoader, status = env.user.status)
        }
    }
}

/**
 * Whether a window of the given size (in dp) uses the wide layout: at least
 * 840 dp wide and at least 480 dp tall, both inclusive.
 */
fun isWideLayout(widthDp: Int, heightDp: Int): Boolean =
    widthDp >= 840 && heightDp >= 480
