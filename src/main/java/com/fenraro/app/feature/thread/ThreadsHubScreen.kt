/*
 * Lists the user's threads and, when one is picked, shows ThreadScreen for it in place of the
 * whole list. The open thread is held in openState: a row sets it, and the thread's back action
 * clears it and refreshes. When the workspace changes, the task link resolver is configured and
 * threads and the directory are fetched. Each new thread list hands the task ids found in parent
 * messages to the resolver, whose states feed the thread's markdown context. The loading, error,
 * empty and list views are chosen by the thread list first, so a non-empty list stays visible
 * through refreshes.
 */
package com.fenraro.app.feature.thread

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.chat.ChatDirectory
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.chat.text.N0ArtifactLinks
import com.fenraro.app.feature.chat.text.TaskLinkResolver
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.CenteredMessage

/** The threads the user takes part in, with unread counts; pull to refresh; a row opens its thread. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadsHubScreen(vm: ThreadsHubViewModel, context: FeatureContext, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val workspace = context.workspace
    val scope = rememberCoroutineScope()
    // Null shows the hub, and a summary shows that thread's screen instead.
    val openState = remember { mutableStateOf<ThreadSummary?>(null) }
    // Remembered per view model and bound to this composition's scope, so link lookups end when
    // the screen leaves.
    val taskLinks = remember(vm) { TaskLinkResolver(scope, TaskLinkResolver.apiFetcher(context.container.apiClient)) }
    val taskStates by taskLinks.states.collectAsStateWithLifecycle()

    // The resolver is configured before the fetches, and all three steps run again when the
    // workspace id changes.
    LaunchedEffect(workspace.id) {
        taskLinks.configure(workspace.id, context.user.id, context.isGuest)
        vm.fetchThreads()
        vm.fetchDirectory(workspace.id)
    }
    LaunchedEffect(state.threads) {
        // Runs again for each new thread list, and only parent messages are scanned for task ids,
        // not latest replies.
        ThreadsHubEnsureLinks(taskLinks)(state.threads.flatMap { N0ArtifactLinks.taskIds(it.parentMessage.content) })
    }

    val open = openState.value
    if (open != null) {
        val members = state.members
        ThreadScreen(
            container = context.container,
            user = context.user,
            workspaceId = workspace.id,
            root = open.parentMessage,
            isDM = open.channelId in state.dmIds,
            directory = ChatDirectory(members = members),
            markdownContext = MessageMarkdown.Context(memberNames = members.map { it.displayName }, taskStates = taskStates),
            // Back refreshes the list, so the thread just read loses its unread count.
            onBack = { openState.value = null; vm.refresh() },
        )
        // Returning here skips the hub entirely, so only the open thread is composed.
        return
    }

    AreaScaffold(title = "Threads", onBack = onBack, snackbarHostState = remember { SnackbarHostState() }) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isLoading && state.threads.isNotEmpty(),
            onRefresh = ThreadsHubRefreshAction(vm),
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            val threads = state.threads
            // Branch order matters: loading is checked before the error, so a retry on an empty
            // list shows the spinner rather than the earlier error.
            when {
                threads.isEmpty() && state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                threads.isEmpty() && state.error != null -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The error is non-null in this branch; the empty fallback only satisfies the
                    // type.
                    Text(state.error ?: "")
                    Button(onClick = ThreadsHubRetryRefreshAction(vm)) { Text("Retry") }
                }
                threads.isEmpty() -> CenteredMessage("No threads yet", "Threads you start or reply to show up here.")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Built from the list and openState; each item below hands its index to it.
                    val row = ThreadsHubItemContent(threads, openState)
                    // Items are keyed by each ThreadSummary's id, so rows keep their identity when
                    // a refresh reorders the list.
                    items(
                        threads.size,
                        ThreadsHubKeyFn({ (it as ThreadSummary).id }, threads)::invoke,
                        ThreadsHubContentTypeFn(ThreadsHubNoKeyFn, threads),
                    ) { row.invoke(this, it) }
                }
            }
        }
    }
}

/** One thread: where, the parent's text, the latest reply, the reply count and the unread badge. */
@Composable
fun ThreadRow(thread: ThreadSummary, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null channelName marks a direct message.
            Text(
                thread.channelName?.let { "# $it" } ?: "Direct message",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The badge appears only for an unread count above zero.
            if (thread.unreadCount > 0) Badge { Text("${thread.unreadCount}") }
        }
        val author = thread.parentMessage.user?.displayName ?: "Someone"
        // The parent text is cut to two lines and set in semibold while the thread has unread
        // replies.
        Text(
            "$author: ${thread.parentMessage.content}",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (thread.unreadCount > 0) FontWeight.SemiBold else null,
        )
        // With no latest reply, this line is left out.
        thread.latestReply?.let { reply ->
            Text(
                "${reply.user?.displayName ?: "Someone"}: ${reply.content}",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // For example, 0 shows "0 replies", 1 shows "1 reply" and 5 shows "5 replies".
        Text(
            if (thread.replyCount == 1) "1 reply" else "${thread.replyCount} replies",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
