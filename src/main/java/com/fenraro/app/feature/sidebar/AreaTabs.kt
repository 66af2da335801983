package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.feature.registry.FeatureArea
import kotlinx.coroutines.launch

private val Singletons = AreaTabsComposables

/** The workspace's agents: message one, remove one, or create a new one. */
@Composable
fun AgentsTab(env: SidebarEnv, state: SidebarState) {
    val menuFor = remember { mutableStateOf<String?>(null) }
    val toRemove = remember { mutableStateOf<WorkspaceMember?>(null) }
    val agents = state.agents
    Column(Modifier.fillMaxSize()) {
        WorkspaceHeader(env)
        Button(
            onClick = { env.openPage(SidebarPage.CREATE_AGENT) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            content = Singletons.newAgentButtonContent,
        )
        val row = AgentItem(agents, env, state, menuFor, toRemove)
        LazyColumn(Modifier.fillMaxSize()) {
            if (agents.isEmpty()) item { SidebarEmpty("No agents yet") }
            items(
                count = agents.size,
                key = AgentItemKey({ "a-${(it as WorkspaceMember).userId}" }, agents),
                contentType = AgentItemContentType(AgentNoContentType, agents),
            ) { row.Content(this, it) }
        }
    }
    toRemove.value?.let { agent ->
        AlertDialog(
            onDismissRequest = { toRemove.value = null },
            title = Singletons.removeAgentTitle,
            text = { Text("${agent.displayName} will be removed from this workspace.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        toRemove.value = null
                        env.scope.launch(block = RemoveAgent(env, agent))
                    },
                    content = Singletons.removeButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { toRemove.value = null }, content = Singletons.cancelButtonContent) },
        )
    }
}

/** Build tools (Studio, Apps) and the workspace's hosted apps, which open with a sign-in token. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppsTab(env: SidebarEnv, state: SidebarState) {
    val context = LocalContext.current
    val refreshing = remember { mutableStateOf(false) }
    LaunchedEffect(env.workspace.id) { env.vm.fetchApps(env.workspace.id) }
    val build = env.workspaceFeatures.filter { it.id == "studio" || it.id == "apps" }
    val apps = state.apps
    Column(Modifier.fillMaxSize()) {
        WorkspaceHeader(env)
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                env.scope.launch(block = RefreshApps(env, refreshing))
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            val buildRow = BuildToolItem(build, env)
            val appRow = HostedAppItem(apps, env, context)
            LazyColumn(Modifier.fillMaxSize()) {
                if (build.isNotEmpty()) {
                    item(content = Singletons.createAndBuildHeaderItem)
                    items(
                        count = build.size,
                        key = BuildToolItemKey({ "f-${it.id}" }, build),
                        contentType = BuildToolItemContentType(BuildToolNoContentType, build),
                    ) { buildRow.Content(this, it) }
                }
                item(content = Singletons.yourAppsHeaderItem)
                when {
                    apps.isEmpty() && state.isLoadingApps -> item(content = Singletons.appsLoadingItem)
                    apps.isEmpty() -> item(content = Singletons.noAppsItem)
                }
                items(
                    count = apps.size,
                    key = HostedAppItemKey({ "h-${it.id}" }, apps),
                    contentType = HostedAppItemContentType(HostedAppNoContentType, apps),
                ) { appRow(this, it) }
            }
        }
    }
}

/** Every feature area as a grid of three, then the members, security and account pages. */
@Composable
fun WorkspaceTab(env: SidebarEnv) {
    val rows: List<List<FeatureArea>> = env.workspaceFeatures.chunked(3)
    val grid = FeatureGridRow(rows, env)
    LazyColumn(Modifier.fillMaxSize()) {
        item { WorkspaceHeader(env) }
        items(
            count = rows.size,
            key = FeatureGridRowKey({ row -> row.joinToString { it.id } }, rows),
            contentType = FeatureGridRowContentType(FeatureGridNoContentType, rows),
        ) { grid(this, it) }
        item(content = Singletons.membersHeaderItem)
        item { ChannelRow("+", "Invite people", 0) { env.openPage(SidebarPage.INVITE) } }
        item { ChannelRow("⌗", "Join with an invite", 0) { env.openPage(SidebarPage.SCAN_INVITE) } }
        item(content = Singletons.securityHeaderItem)
        item { ChannelRow("⚿", "Devices", 0) { env.openPage(SidebarPage.DEVICES) } }
        item(content = Singletons.accountHeaderItem)
        item { ChannelRow("☺", "Profile", 0) { env.openPage(SidebarPage.PROFILE) } }
        if (env.workspaceCount > 1) item { ChannelRow("⇄", "Switch workspace", 0, onClick = env.onOpenSwitcher) }
        item(content = Singletons.bottomSpacerItem)
    }
}
