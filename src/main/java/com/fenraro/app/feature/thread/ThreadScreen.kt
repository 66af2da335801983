/*
 * Shows one message's thread and ties it to a view model kept per account. On each composition the
 * screen sets the view model's workspace and idempotency flag. While the screen is shown, the view
 * model is attached to socket events and the thread's channel is subscribed, and the view model is
 * asked to open the root whenever root.id changes. Replies come from the view model's state, and
 * unsent replies come from the outbox, filtered to this root. A long press sets actionsTarget, and
 * that dialog can set editTarget, which the composer edits, or deleteTarget, which opens a confirm
 * dialog.
 */
package com.fenraro.app.feature.thread

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.realtime.LobbyTopic
import com.fenraro.app.feature.chat.ChatDirectory
import com.fenraro.app.feature.chat.ChatServices
import com.fenraro.app.feature.chat.ChatViewModel
import com.fenraro.app.feature.chat.MessageRow
import com.fenraro.app.feature.chat.MessageRowHandlers
import com.fenraro.app.feature.chat.PendingRow
import com.fenraro.app.feature.chat.compose.MessageComposer
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.ui.SnackbarMessage

/**
 * A message's thread: the parent, its replies and the replies still in the thread outbox, with a
 * reply composer; a long press reacts, edits or deletes. Live replies arrive through the socket.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(
    container: AppContainer,
    user: User,
    workspaceId: String,
    root: Message,
    isDM: Boolean,
    directory: ChatDirectory,
    markdownContext: MessageMarkdown.Context,
    onBack: () -> Unit,
    supportsIdempotentSends: () -> Boolean = { false },
) {
    // One view model per account, kept while threads change; its outbox is stored per account.
    val vm = viewModel<ThreadViewModel>(
        key = "thread-${user.id}",
        factory = ThreadViewModel.factory(container.apiClient, { user.id }, container.diskCache, { container.accountScope(user.id) }),
    )
    // These are assigned on every composition rather than in an effect, so the view model, which
    // outlives one thread, always holds the current workspace and the latest idempotency lambda.
    vm.workspaceId = workspaceId
    vm.serverIdempotency = supportsIdempotentSends
    // Keyed on the view model instance, so attach runs once per instance and detach runs when the
    // screen leaves or the instance changes; the two calls stay paired.
    DisposableEffect(vm) {
        vm.attach(container.socket.events)
        onDispose { vm.detach() }
    }
    // The thread's channel stays subscribed while it is shown (counted, so an open chat keeps its own).
    DisposableEffect(root.channelId) {
        // A root with no channelId subscribes to nothing, and the null subscription makes
        // onDispose do nothing.
        val subscription = root.channelId?.let { container.socket.subscribe(LobbyTopic.channel(it)) }
        onDispose { subscription?.close() }
    }
    // Runs again for each new root; this is what points the reused view model at the thread now
    // shown.
    LaunchedEffect(root.id) { vm.open(root, isDM) }
    BackHandler(onBack = onBack)

    val state by vm.state.collectAsStateWithLifecycle()
    val outbox by vm.delivery.items.collectAsStateWithLifecycle()
    // Refiltered when the outbox or the root changes: an outbox holding replies for two parents
    // yields only those whose parentId equals root.id.
    val pending = remember(outbox, root.id) { outbox.filter { it.parentId == root.id } }
    val drafts = remember(container, user.id) { ChatServices.drafts(container, user.id) }
    var actionsTarget by remember { mutableStateOf<Message?>(null) }
    // Keyed on root.id, so an edit in progress is dropped when another thread opens; actionsTarget
    // and deleteTarget are not keyed and survive a change of root.
    var editTarget by remember(root.id) { mutableStateOf<Message?>(null) }
    var deleteTarget by remember { mutableStateOf<Message?>(null) }
    // Reactions on a row go straight to the view model, and a long press stores the row's message
    // in actionsTarget, which opens the actions dialog below.
    val handlers = remember(vm, directory) { MessageRowHandlers(vm::toggleReactionAsync, { actionsTarget = it }, memberName = directory::memberName) }
    val snackbar = remember { SnackbarHostState() }
    SnackbarMessage(snackbar, state.actionError, vm::clearActionError)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Thread") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding()) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("thread")) {
                // Until the view model reports a parent, the root passed in is shown, so the
                // header appears at once.
                val parent = state.parent ?: root
                item(key = "parent") {
                    MessageRow(parent, isMine = parent.user?.id == user.id, decrypted = null, context = markdownContext, handlers = handlers)
                    // Counts loaded replies only, not outbox entries: 2 replies plus 1 pending
                    // shows "2 replies".
                    val count = state.replies.size
                    Text(
                        if (count == 1) "1 reply" else "$count replies",
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    HorizontalDivider()
                }
                // The spinner appears only when nothing is listed yet; a reload with replies
                // already shown keeps them on screen instead.
                if (state.loading && state.replies.isEmpty()) {
                    item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                }
                // The error text itself is the button that reloads.
                state.loadError?.let { error -> item { TextButton(onClick = vm::reload) { Text(error) } } }
                items(state.replies, key = { it.id }) { m ->
                    MessageRow(m, isMine = m.user?.id == user.id, decrypted = null, context = markdownContext, handlers = handlers)
                }
                // Pending keys are prefixed so an outbox id cannot clash with a reply id among the
                // list's keys; pending rows always follow the loaded replies.
                items(pending, key = { "pending-" + it.id }) { p -> PendingRow(p, vm::retrySend, vm::discardSend) }
            }
            // key(root.id) discards the composer's remembered state when the thread changes, and
            // the draft id "thread-" plus root.id keeps one draft per thread.
            key(root.id) {
                MessageComposer(
                    placeholder = "Reply in thread",
                    draftConversationId = "thread-${root.id}",
                    draftStore = drafts,
                    members = directory.members,
                    ownerUserId = user.id,
                    onTyping = {},
                    onSend = { text, files -> vm.sendReply(text, files) },
                    editingMessage = editTarget,
                    onEditMessage = { message, text ->
                        vm.editReplyAsync(message.id, text)
                        editTarget = null
                    },
                    onCancelEdit = { editTarget = null },
                )
            }
        }
    }

    // Long-press actions: the quick reactions, then edit for one's own message and delete for one's own reply.
    actionsTarget?.let { m ->
        val isMine = m.user?.id == user.id
        AlertDialog(
            onDismissRequest = { actionsTarget = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { actionsTarget = null }) { Text("Close") } },
            text = {
                Column {
                    FlowRow {
                        ChatViewModel.QUICK_REACTIONS.forEach { emoji ->
                            TextButton(onClick = { vm.toggleReactionAsync(m.id, emoji); actionsTarget = null }) { Text(emoji) }
                        }
                    }
                    // Edit is offered for one's own messages, the root included, unless the
                    // message is encrypted.
                    if (isMine && m.encrypted != true) TextButton(onClick = { editTarget = m; actionsTarget = null }) { Text("Edit") }
                    // Delete is never offered for the root itself, only for one's own replies.
                    if (isMine && m.id != root.id) TextButton(onClick = { deleteTarget = m; actionsTarget = null }) { Text("Delete") }
                }
            },
        )
    }
    // Nothing is deleted until the user confirms; cancelling or dismissing only clears
    // deleteTarget.
    deleteTarget?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete reply?") },
            confirmButton = { TextButton(onClick = { vm.deleteReplyAsync(m.id); deleteTarget = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
        )
    }
}
