package com.fenraro.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.realtime.ConnectionState
import com.fenraro.app.feature.chat.compose.DraftStore
import com.fenraro.app.feature.chat.compose.MessageComposer
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.sidebar.ConversationRef
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The conversation body: top bar (title, notification mode), connection banner, message list,
 * typing line and composer, with the message actions and the delete confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreenContent(
    user: User,
    conversation: ConversationRef,
    directory: ChatDirectory,
    chatVm: ChatViewModel,
    chat: ChatState,
    connection: StateFlow<ConnectionState>,
    markdownContext: MessageMarkdown.Context,
    handlers: MessageRowHandlers,
    drafts: DraftStore,
    memberName: (String) -> String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    notifyMode: NotifyMode? = null,
    onSaveNotifyMode: suspend (NotifyMode) -> String? = { null },
    messageActionsTarget: Message? = null,
    onMessageActionsTargetChange: (Message?) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val editTarget = remember(conversation.id) { mutableStateOf<Message?>(null) }
    var deleteTarget by remember(conversation.id) { mutableStateOf<Message?>(null) }
    val isOnline = rememberIsOnline()
    val connectionState by connection.collectAsStateWithLifecycle()
    // Pending work for this conversation is resumed whenever the device is online.
    LaunchedEffect(isOnline, conversation.id) { ChatScreenChatScreenClosure11x13x1x1(isOnline, chatVm, conversation)(this) }
    val pendingItems by chatVm.delivery.items.collectAsStateWithLifecycle()
    val pending = remember(pendingItems, conversation.id) { pendingItems.filter { it.channelId == conversation.id && it.parentId == null } }
    val typingMap by chatVm.typing.typing.collectAsStateWithLifecycle()
    val typingNames = typingMap[conversation.id].orEmpty().map { id -> directory.memberName(id) ?: memberName(id) }.sorted()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(conversationTitle(conversation)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    if (notifyMode != null) {
                        NotifyModeMenu(notifyMode, onSelect = { mode ->
                            scope.launch { ChatScreenChatScreenClosure11x10x3x1x1x1(onSaveNotifyMode, mode, snackbarHostState)(this) }
                        })
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding()) {
            ConnectionBanner(isOnline = isOnline, connection = connectionState)
            MessageList(
                state = chat,
                pending = pending,
                selfId = user.id,
                context = markdownContext,
                handlers = handlers,
                onLoadMore = chatVm::loadMore,
                onRefresh = chatVm::refresh,
                onRetry = chatVm::retrySend,
                onDiscard = chatVm::discardSend,
                onReadingChanged = chatVm::onReadingChanged,
                onScrollConsumed = chatVm::consumeScrollTarget,
                onJumpToLatest = chatVm::jumpToLatestAsync,
                modifier = Modifier.weight(1f),
            )
            TypingIndicator(names = typingNames)
            // Keyed by conversation so the composer's text and draft follow the open conversation.
            key(conversation.id) {
                MessageComposer(
                    placeholder = "Message ${conversationTitle(conversation)}",
                    draftConversationId = conversation.id,
                    draftStore = drafts,
                    members = directory.members,
                    ownerUserId = user.id,
                    onTyping = chatVm::onComposerTextChanged,
                    onSend = { text -> chatVm.sendMessage(text) },
                    editingMessage = editTarget.value,
                    onEditMessage = { message, text ->
                        chatVm.editMessageAsync(message.id, text)
                        editTarget.value = null
                    },
                    onCancelEdit = { editTarget.value = null },
                )
            }
        }
    }

    // Long-press actions: the quick reactions, then edit and delete for one's own message.
    messageActionsTarget?.let { m ->
        val isMine = m.user?.id == user.id
        AlertDialog(
            onDismissRequest = { onMessageActionsTargetChange(null) },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { onMessageActionsTargetChange(null) }) { Text("Close") } },
            text = {
                Column {
                    Row {
                        ChatViewModel.QUICK_REACTIONS.forEach { emoji ->
                            TextButton(onClick = {
                                chatVm.toggleReactionAsync(m.id, emoji)
                                onMessageActionsTargetChange(null)
                            }) { Text(emoji) }
                        }
                    }
                    if (isMine && m.encrypted != true) TextButton(onClick = { editTarget.value = m; onMessageActionsTargetChange(null) }) { Text("Edit") }
                    if (isMine) TextButton(onClick = { deleteTarget = m; onMessageActionsTargetChange(null) }) { Text("Delete") }
                }
            },
        )
    }
    deleteTarget?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete message?") },
            confirmButton = { TextButton(onClick = { chatVm.deleteMessageAsync(m.id); deleteTarget = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
        )
    }
}

/** The conversation's title: DMs plain, private channels with a lock, others with #. */
fun conversationTitle(c: ConversationRef): String = when {
    // Direct messages have no prefix. A private channel "plans" shows as "🔒 plans" and any other
    // channel "general" as "# general".
    c.isDM -> c.title
    c.isPrivate -> "🔒 ${c.title}"
    else -> "# ${c.title}"
}

/** A strip shown while the device is offline or the socket is not connected. */
@Composable
fun ConnectionBanner(isOnline: Boolean, connection: ConnectionState) {
    val text = when {
        !isOnline -> "You're offline. Messages will send when you reconnect."
        connection != ConnectionState.CONNECTED -> "Connecting…"
        else -> return
    }
    Text(
        text,
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/** "X is typing…" under the list; empty while nobody types. */
@Composable
fun TypingIndicator(names: List<String>) {
    val label = TypingTracker.label(names)
    if (label.isEmpty()) return
    Text(label, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
}

/** Whether the device has a network, following connectivity changes. */
@Composable
fun rememberIsOnline(): Boolean {
    val context = androidx.compose.ui.platform.LocalContext.current
    val cm = remember(context) { context.getSystemService(android.net.ConnectivityManager::class.java) }
    var online by remember { mutableStateOf(cm?.activeNetwork != null) }
    androidx.compose.runtime.DisposableEffect(cm) {
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) { online = true }
            override fun onLost(network: android.net.Network) { online = cm?.activeNetwork != null }
        }
        runCatching { cm?.registerDefaultNetworkCallback(callback) }
        onDispose { runCatching { cm?.unregisterNetworkCallback(callback) } }
    }
    return online
}
