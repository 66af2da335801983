package com.fenraro.app.feature.shell

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.board.BoardLinkRequests
import com.fenraro.app.feature.chat.ChatDirectory
import com.fenraro.app.feature.chat.ChatServices
import com.fenraro.app.feature.huddle.HuddleHost
import com.fenraro.app.feature.huddle.isInHuddlePip
import com.fenraro.app.feature.huddle.localCallTarget
import com.fenraro.app.feature.intents.AppRoute
import com.fenraro.app.feature.intents.ConversationShortcuts
import com.fenraro.app.feature.intents.NavigationErrorDialog
import com.fenraro.app.feature.push.NotificationPermissionEffect
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.FeatureRegistry
import com.fenraro.app.feature.registry.Placement
import com.fenraro.app.feature.sidebar.ChannelListViewModel
import com.fenraro.app.feature.sidebar.SidebarHome
import com.fenraro.app.feature.sidebar.SidebarSessionEffects
import com.fenraro.app.feature.sidebar.isWideWindow
import com.fenraro.app.feature.workspace.WorkspaceListScreen
import com.fenraro.app.feature.workspace.WorkspaceListViewModel
import com.fenraro.app.feature.workspace.WorkspaceSwitcherSheet
import kotlinx.coroutines.launch

/**
 * The signed-in shell. Owns the [WorkspaceListViewModel] and routes by workspace selection:
 *
 *  - NO workspace selected  → [WorkspaceListScreen] (pick one, or sign out via [onLogout])
 *  - workspace selected     → [WorkspaceHome] (the conversations sidebar)
 *
 * Opening a conversation is handled inside [WorkspaceHome] by the [ChannelListViewModel]'s
 * `openConversation` state (compact shows [ConversationScreen] full screen; wide passes it to the
 * sidebar as the right pane), so the shell stays a small state machine.
 */
@Composable
fun MainShell(
    container: AppContainer,
    user: User,
    offline: Boolean,
    onLogout: () -> Unit,
) {
    val isDesktop = isWideWindow()
    // Per-account scope, re-created when the signed-in user changes.
    val scope = remember(user.id) { { container.accountScope(user.id) } }

    val wsFactory = WorkspaceListViewModel.factory(container.apiClient, container.diskCache, container.prefs, scope)
    // Keying by user id keeps one account's workspace list from being reused after another account
    // signs in.
    val workspaceViewModel: WorkspaceListViewModel = viewModel(key = "workspaces-${user.id}", factory = wsFactory)
    val ws by workspaceViewModel.state.collectAsStateWithLifecycle()
    var showSwitcher by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(user.id) { workspaceViewModel.fetchWorkspaces() }
    NotificationPermissionEffect(user.id, container.push, container.prefs)

    // A pending conversation route — resolve it to a workspace and select it (the in-workspace
    // sidebar then opens the conversation).
    val pending by container.navigator.pending.collectAsStateWithLifecycle()
    // resolve consumes the route before its network calls, which restarts this effect: it runs in
    // the shell's scope so that restart does not cancel it.
    val routeScope = rememberCoroutineScope()
    LaunchedEffect(pending) {
        val route = pending as? AppRoute.Conversation ?: return@LaunchedEffect
        // Resolution uses the current workspace list and selection; when it yields null the
        // selection is left unchanged, and the effect reruns only when the pending route changes.
        routeScope.launch {
            val target = container.navigator.resolve(route, ws.workspaces, ws.selected?.id)
            if (target != null) workspaceViewModel.selectWorkspace(target)
        }
    }

    val inPip = isInHuddlePip()
    // The navigation error dialog is suppressed while in huddle picture-in-picture, where the
    // window is too small to show it.
    if (!inPip) NavigationErrorDialog(container.navigator)

    val selected = ws.selected
    if (selected == null) {
        WorkspaceListScreen(
            ws,
            onRefresh = { workspaceViewModel.refresh() },
            onSelect = { workspaceViewModel.selectWorkspace(it) },
            onSignOut = onLogout,
        )
    } else {
        // HuddleHost wraps only the selected-workspace branch, so huddle hosting is absent while
        // the workspace list is shown.
        HuddleHost(container, workspaceId = selected.id) {
            WorkspaceHome(
                container = container,
                user = user,
                workspace = selected,
                isDesktop = isDesktop,
                scope = scope,
                onSwitchWorkspace = { showSwitcher = true },
                workspaceCount = ws.workspaces.size,
                onClose = workspaceViewModel::refresh,
                offline = offline,
            )
        }
    }

    // The switcher is hidden in picture-in-picture but its flag is kept, so it reappears on
    // leaving PiP if not dismissed.
    if (showSwitcher && !inPip) {
        WorkspaceSwitcherSheet(
            workspaces = ws.workspaces,
            currentId = selected?.id,
            onSwitch = {
                workspaceViewModel.selectWorkspace(it)
                showSwitcher = false
            },
            onDismiss = { showSwitcher = false },
        )
    }
}

/**
 * The in-workspace conversations sidebar for [workspace]. Owns the [ChannelListViewModel] for the
 * selected workspace: [SidebarHome] lists conversations/DMs and signals an open-conversation
 * request (compact shows [ConversationScreen] full screen; wide opens it as the right pane), and
 * the socket events are attached here for live updates.
 */
@Composable
private fun WorkspaceHome(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    isDesktop: Boolean,
    scope: () -> String,
    onSwitchWorkspace: () -> Unit,
    workspaceCount: Int = 1,
    onClose: () -> Unit = {},
    offline: Boolean = false,
) {
    val channelFactory = ChannelListViewModel.factory(container.apiClient, container.diskCache, scope)
    // The key is per user, not per workspace, so the same view model is reused across workspace
    // switches; fetchAll below reloads it when workspace.id changes.
    val vm: ChannelListViewModel = viewModel(key = "sidebar-${user.id}", factory = channelFactory)
    val st by vm.state.collectAsStateWithLifecycle()
    // Register the current channels and DMs so huddles can resolve their call labels.
    SideEffect {
        val channels = st.channels
        val dms = st.dms
        // Capturing the lists into locals binds the lambda to this composition's values rather
        // than reading st later.
        container.huddles.setLocalLabels { ch -> localCallTarget(ch, channels, dms, user.id) }
    }

    // Which app surface is open. Non-null → that feature's pane takes over the main area. Keyed
    // to the workspace so a surface never survives a workspace switch.
    val openFeature = rememberSaveable(workspace.id) { mutableStateOf<String?>(null) }
    // The context handed to every FeatureRegistry.app area — it's how an area that brings
    // conversations into view reaches the sidebar's opener.
    val featureCtx = FeatureContext(container, user, workspace) { conversation -> vm.showConversation(conversation) }

    SidebarSessionEffects(container, user, workspace, vm)
    // Keyed to the view model, so the socket subscription is torn down and reattached only when
    // the view model instance changes, not on workspace switches.
    DisposableEffect(vm) {
        vm.attach(container.socket.events)
        onDispose { vm.detach() }
    }
    LaunchedEffect(workspace.id) { vm.fetchAll(workspace.id) }

    // Load the drafts index and keep the sidebar informed of which conversations have drafts.
    LaunchedEffect(user.id) {
        val store = ChatServices.drafts(container, user.id)
        store.loadIndex()
        // collect suspends for as long as this effect lives, so every later change to the draft
        // keys is also forwarded to the sidebar.
        store.keys.collect { keys -> keys.forEach(vm::noteDraftScope) }
    }

    // A notification tap arrives as a navigation destination — open that conversation in this
    // workspace once its data has loaded.
    val destination by container.navigator.destination.collectAsStateWithLifecycle()
    LaunchedEffect(destination, st.workspaceId) {
        // The destination is only taken once st.workspaceId matches, so a tap arriving during a
        // workspace switch waits for the effect to rerun when the data lands instead of being
        // consumed against the old workspace's lists.
        if (st.workspaceId != workspace.id) return@LaunchedEffect     // wait for this workspace's data
        val ref = container.navigator.takeDestination(workspace.id) ?: return@LaunchedEffect
        // Clearing the open feature first matters because a non-null feature pane returns before
        // SidebarHome, which would hide the conversation just opened.
        openFeature.value = null
        vm.showConversation(ref.conversationRef(user.id))
    }

    // A board deep link opens the board app on that board. Consumed here, where the board area's
    // availability is known.
    val pendingRoute by container.navigator.pending.collectAsStateWithLifecycle()
    LaunchedEffect(pendingRoute) {
        val board = pendingRoute as? AppRoute.Board ?: return@LaunchedEffect
        // The route is consumed before the availability checks, so a board link is dropped, not
        // retried, when the board area is missing or unavailable.
        container.navigator.consume(board)
        val boardArea = FeatureRegistry.app.find("board") ?: return@LaunchedEffect
        if (!boardArea.isAvailable(featureCtx)) return@LaunchedEffect
        BoardLinkRequests.request(board.link)
        // The conversation is closed before the board opens because on compact widths an open
        // conversation returns early and would hide the board pane.
        vm.closeConversation()
        openFeature.value = "board"
    }

    // Seed DM presence and publish conversation shortcuts whenever this workspace's DMs change.
    val shortcutContext = LocalContext.current
    // The st.workspaceId guard skips runs while the DM list still belongs to the previous
    // workspace, so presence and shortcuts never mix workspaces.
    LaunchedEffect(workspace.id, st.dms, st.workspaceId) {
        if (st.workspaceId != workspace.id) return@LaunchedEffect
        container.presence.seed(st.dms)
        ConversationShortcuts.publish(shortcutContext, st.dms, user.id)
    }

    // The state can still hold the previous workspace's open conversation until fetchAll reports
    // this workspace; gating on workspaceId keeps a stale conversation from showing after a
    // switch.
    val open = st.openConversation.takeIf { st.workspaceId == workspace.id }
    val wide = isWideWindow()
    // Wide keeps the sidebar list visible and shows the conversation as the right pane; compact
    // takes over the whole screen with [ConversationScreen] (system back returns to the list).
    val openConversation: (@Composable () -> Unit)? = if (open != null) {
        BackHandler { vm.closeConversation() }
        // Keyed to the conversation id, so switching conversations first clears typing and the
        // viewed channel for the old id, then marks the new one.
        DisposableEffect(open.id) {
            vm.onConversationVisible(open.id)
            // Telling push which channel is viewed lets it treat notifications for that channel
            // differently; onDispose resets it to null when the conversation closes.
            container.push.viewedChannelId = open.id
            onDispose { vm.clearTyping(open.id); container.push.viewedChannelId = null }
        }
        val content = @Composable {
            val directory = ChatDirectory(st.channels, st.members, st.dms)
            ConversationScreen(
                container = container,
                user = user,
                workspace = workspace,
                conversation = open,
                memberName = { id -> st.members.firstOrNull { it.userId == id }?.displayName?.takeIf { it.isNotBlank() } ?: "Someone" },
                onBack = vm::closeConversation,
                directory = directory,
                onConversationChange = vm::showConversation,
                // Open a non-conversation surface from inside a conversation: close the
                // conversation, select that surface. Returns whether the id named a registered
                // surface.
                onOpenFeature = { id ->
                    val area = FeatureRegistry.app.find(id)
                    if (area != null) { vm.closeConversation(); openFeature.value = id }
                    area != null
                },
                mode = st.notifyMode(open.id).takeIf { st.canChangeNotifyMode(open.id) },
                saveNotifyMode = { m -> vm.setDmChannelNotifyMode(open.id, m) },
            )
        }
        // Compact width renders the conversation full screen and returns, so the feature pane and
        // SidebarHome below are skipped; only wide windows pass the content on as the sidebar's
        // right pane.
        if (!wide) {
            content()
            return
        }
        content
    } else null

    // A non-conversation surface takes over the main area when one is open.
    val feature = FeatureRegistry.app.find(openFeature.value)
    // An open feature replaces the whole sidebar, and its back handler and close callback both
    // just clear openFeature to return to the list.
    if (feature != null) {
        BackHandler { openFeature.value = null }
        feature.Content(featureCtx) { openFeature.value = null }
        return
    }

    SidebarHome(
        container = container,
        user = user,
        workspace = workspace,
        workspaceCount = workspaceCount,
        isDesktop = isDesktop,
        vm = vm,
        state = st,
        appAreas = FeatureRegistry.app.entries(Placement.WORKSPACE_MENU, featureCtx) +
            FeatureRegistry.app.entries(Placement.ACCOUNT_MENU, featureCtx),
        onOpenFeature = { area -> openFeature.value = area.id },
        onSwitchWorkspace = onSwitchWorkspace,
        onClose = onClose,
        openConversation = openConversation,
        offline = offline,
    )
}
