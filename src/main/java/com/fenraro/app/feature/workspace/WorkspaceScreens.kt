/*
 * Shows the signed-in account's workspaces, either full-screen or in a bottom sheet, and draws a
 * single workspace row with its monogram icon. Neither screen holds state of its own. The list
 * screen reads loading, error and workspaces from WorkspaceListState and passes refresh, pick and
 * sign-out back through callbacks. Both lists build a per-index row renderer, plus keys and
 * content types, from helpers fed the same list, then call that renderer for each index.
 * WorkspaceRow and WorkspaceIcon size everything from the one Dp passed in.
 */
package com.fenraro.app.feature.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.profile.initials

/** The workspaces of the signed-in account, shown until one is picked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceListScreen(
    ws: WorkspaceListState,
    onRefresh: () -> Unit,
    onSelect: (Workspace) -> Unit,
    onSignOut: () -> Unit,
) {
    // The top bar offers only sign-out, because no workspace has been chosen yet on this screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Workspaces") },
                actions = { TextButton(onClick = onSignOut) { Text("Sign out") } },
            )
        },
    ) { padding ->
        PullToRefreshBox(isRefreshing = ws.isLoading, onRefresh = onRefresh, modifier = Modifier.fillMaxSize().padding(padding)) {
            // The same list feeds the row renderer, the keys, the content types and the item
            // count. Reading it once keeps them in step.
            val list = ws.workspaces
            // The renderer is built from the list and the selection callback, then invoked below
            // once per visible index.
            val row = WorkspaceListItem(list, onSelect)
            LazyColumn(Modifier.fillMaxSize()) {
                // An error shows as a first item above whatever rows are still listed, so a failed
                // refresh keeps the old list visible.
                ws.error?.let { err ->
                    item { Text(err, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                }
                // The empty message needs all three conditions. A refresh in progress or a failed
                // fetch therefore never claims the account has no workspaces.
                if (list.isEmpty() && !ws.isLoading && ws.error == null) {
                    item { Text("You're not a member of any workspace yet.", Modifier.padding(16.dp)) }
                }
                // The count, keys and content types all come from the same list. The item receives
                // its LazyItemScope as `this` along with the index.
                items(
                    count = list.size,
                    key = WorkspaceListItemKey({ it.id }, list),
                    contentType = WorkspaceListItemContentType(
                        WorkspaceListNoContentType,
                        list,
                    ),
                ) { index -> row(this, index) }
            }
        }
    }
}

/** Bottom sheet listing the workspaces, the current one checked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceSwitcherSheet(
    workspaces: List<Workspace>,
    currentId: String?,
    onSwitch: (Workspace) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Switch workspace", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        // A null current id is passed on as an empty string.
        val row = SwitcherItem(workspaces, currentId.orEmpty(), onSwitch)
        // The bottom padding keeps the last row clear of the sheet's lower edge.
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            items(
                count = workspaces.size,
                key = SwitcherItemKey({ it.id }, workspaces),
                contentType = SwitcherItemContentType(
                    SwitcherNoContentType,
                    workspaces,
                ),
            ) { index -> row(this, index) }
        }
    }
}

/** One workspace: its icon, name and slug, checked when [selected]. */
@Composable
fun WorkspaceRow(ws: Workspace, selected: Boolean, size: Dp, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area and ripple cover the padded row, not just
    // its content.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WorkspaceIcon(ws, size)
        Spacer(Modifier.width(12.dp))
        // The weighted column takes all leftover width, which keeps the check mark at the row's
        // end and lets a long name ellipsize.
        Column(Modifier.weight(1f)) {
            Text(ws.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // A blank slug adds no second line, so the row shrinks to the name alone.
            if (ws.slug.isNotBlank()) Text(ws.slug, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        if (selected) Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
    }
}

/** The workspace's monogram in a rounded square. */
@Composable
fun WorkspaceIcon(ws: Workspace, size: Dp) {
    // The corner radius is a quarter of the side, so a 40dp icon has 10dp corners.
    Box(
        Modifier.size(size).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(size / 4)),
        contentAlignment = Alignment.Center,
    ) {
        // The monogram's font size is 40% of the side, so a 40dp icon uses 16sp text.
        Text(
            initials(ws.name),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = (size.value * 0.4f).sp,
        )
    }
}
