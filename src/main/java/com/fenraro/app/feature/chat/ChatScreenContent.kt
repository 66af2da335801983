/*
 * Lays out one open conversation around a ChatViewModel: the top bar, a connection banner, the
 * message list, an optional host strip, the typing line and the composer, plus the sheets and
 * dialog that message actions open. Data comes in as ChatState, a connection flow and the view
 * model's delivery and typing flows. User actions go back out as view model calls or as suspend
 * steps launched in the composition's scope. Which message an overlay concerns is kept in
 * per-conversation state here, except the long-press target, which the host owns and changes
 * through a callback.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import com.fenraro.app.feature.chat.compose.EmojiPickerSheet
import com.fenraro.app.feature.later.LaterViewModel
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
    /** Saves a message for later from its actions; null hides the action. */
    laterVm: LaterViewModel? = null,
    /** Tapping the title opens the conversation's details. */
    onTitleClick: () -> Unit = {},
    /** The host's extra top-bar actions (the agent menu or the call button). */
    actions: @Composable RowScope.() -> Unit = {},
    /** Shown above the typing line (the agent's activity strip), given whether the device is online and the socket's state. */
    aboveComposer: @Composable (isOnline: Boolean, connection: ConnectionState) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Each overlay target is remembered per conversation id, so opening another conversation drops
    // any half-open edit, delete, emoji, forward or pins state.
    val editTarget = remember(conversation.id) { mutableStateOf<Message?>(null) }
    var deleteTarget by remember(conversation.id) { mutableStateOf<Message?>(null) }
    var emojiTarget by remember(conversation.id) { mutableStateOf<Message?>(null) }
    var forwardTarget by remember(conversation.id) { mutableStateOf<Message?>(null) }
    var showPins by remember(conversation.id) { mutableStateOf(false) }
    // Network availability as Compose state; it drives the banner, the host strip and the resume
    // effect below.
    val isOnline = rememberIsOnline()
    val connectionState by connection.collectAsStateWithLifecycle()
    // Pending work for this conversation is resumed whenever the device is online.
    LaunchedEffect(isOnline, conversation.id) { ResumePendingWhenOnline(isOnline, chatVm, conversation)(this) }
    val pendingItems by chatVm.delivery.items.collectAsStateWithLifecycle()
    // Only this conversation's top-level sends are shown; items with a parentId belong to a thread
    // and are left out. The filter reruns only when the outbox list or the conversation changes.
    val pending = remember(pendingItems, conversation.id) { pendingItems.filter { it.channelId == conversation.id && it.parentId == null } }
    val typingMap by chatVm.typing.typing.collectAsStateWithLifecycle()
    // Names resolve through the directory first and the host's lookup second, then sort
    // alphabetically so the typing line keeps a stable order however the ids arrive.
    val typingNames = typingMap[conversation.id].orEmpty().map { id -> directory.memberName(id) ?: memberName(id) }.sorted()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(conversationTitle(conversation), Modifier.clickable(onClickLabel = "Conversation details", onClick = onTitleClick)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    actions()
                    // The sheet opens before the fetch starts; the count shows only when something is pinned.
                    IconButton(onClick = { showPins = true; chatVm.fetchPinsAsync() }) {
                        // With nothing pinned the button is just the pin; with three pins it reads
                        // the pin followed by 3.
                        Text(if (chat.pinnedIds.isEmpty()) "📌" else "📌${chat.pinnedIds.size}", style = MaterialTheme.typography.labelLarge)
                    }
                    if (notifyMode != null) {
                        // The menu appears only when the host supplied a current mode; the change
                        // runs as a suspend step that also receives the snackbar host.
                        NotifyModeMenu(notifyMode, onSelect = { mode ->
                            scope.launch { ChangeNotifyMode(onSaveNotifyMode, mode, snackbarHostState)(this) }
                        })
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding()) {
            // Offline takes precedence over a socket that is still connecting; see
            // ConnectionBanner.
            ConnectionBanner(isOnline = isOnline, connection = connectionState)
            // The list takes weight 1 so it fills whatever height the banner, strip, typing line
            // and composer leave. Its callbacks are view model method references, so every scroll,
            // paging and outbox event goes straight to chatVm.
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
            // The host's strip gets the same online flag and socket state the banner uses.
            aboveComposer(isOnline, connectionState)
            TypingIndicator(names = typingNames)
            // Keyed by conversation so the composer's text and draft follow the open conversation.
            key(conversation.id) {
                // Edits and new sends share one composer: when editTarget holds a message the
                // composer is in edit mode, and confirming starts the edit on the view model and
                // clears the target at once, without waiting for the result.
                MessageComposer(
                    placeholder = "Message ${conversationTitle(conversation)}",
                    draftConversationId = conversation.id,
                    draftStore = drafts,
                    members = directory.members,
                    ownerUserId = user.id,
                    onTyping = chatVm::onComposerTextChanged,
                    onSend = { text, files -> chatVm.sendMessage(text, files) },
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

    // Long-press actions: only what MessageActions allows for this message and user.
    messageActionsTarget?.let { m ->
        val close = { onMessageActionsTargetChange(null) }
        // Every action closes the sheet. Pin toggles, judged from chat.pinnedIds at the moment of
        // the tap: a pinned message is unpinned and an unpinned one pinned. Save for later only
        // closes when no LaterViewModel was given, and onReply is null when the host supplies no
        // thread opener.
        MessageActionsSheet(
            message = m,
            actions = MessageActions.of(m, user.id, m.id in chat.pinnedIds),
            onReact = { emoji -> chatVm.toggleReactionAsync(m.id, emoji); close() },
            onOpenEmojiPicker = { emojiTarget = m; close() },
            onForward = { forwardTarget = m; close() },
            onPin = { chatVm.setPinnedAsync(m.id, m.id !in chat.pinnedIds); close() },
            onEdit = { editTarget.value = m; close() },
            onDelete = { deleteTarget = m; close() },
            onDismiss = close,
            onSaveForLater = {
                close()
                laterVm?.let { later -> scope.launch { SaveMessageForLater(snackbarHostState, later, m)(this) } }
            },
            onReply = handlers.onOpenThread?.let { open -> { open(m); close() } },
        )
    }
    // A reaction chosen from the full picker toggles just as the quick reactions do, then the
    // picker closes.
    emojiTarget?.let { m ->
        EmojiPickerSheet(onPick = { emoji -> chatVm.toggleReactionAsync(m.id, emoji); emojiTarget = null }, onDismiss = { emojiTarget = null })
    }
    // Forward targets exclude the current conversation and are recomputed only when the directory
    // or the user id changes. A null destination closes the sheet without forwarding.
    forwardTarget?.let { m ->
        val targets = remember(directory, user.id) { directory.forwardTargets(user.id).filter { it.id != conversation.id } }
        ForwardSheet(
            message = m,
            targets = targets,
            onForward = { destId, note ->
                destId?.let { chatVm.forwardMessageAsync(m.id, it, note) }
                forwardTarget = null
            },
            onDismiss = { forwardTarget = null },
        )
    }
    // A pinned reply jumps to its thread's root in the list; a top-level pin to itself.
    if (showPins) {
        // Jumping closes the sheet before the jump starts; unpinning leaves the sheet open.
        PinnedMessagesSheet(
            pins = chat.pins,
            onJumpTo = { entry -> showPins = false; chatVm.jumpToAsync(entry.parentMessage?.id ?: entry.message.id) },
            onUnpin = { id -> chatVm.setPinnedAsync(id, false) },
            onDismiss = { showPins = false },
        )
    }
    // Deletion happens only from the confirm button; dismissing the dialog or pressing Cancel just
    // clears the target.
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
    // The DM check runs first, so a DM never gets a lock or hash even if it is also marked
    // private.
    c.isDM -> c.title
    c.isPrivate -> "🔒 ${c.title}"
    else -> "# ${c.title}"
}

/** A strip shown while the device is offline or the socket is not connected. */
@Composable
fun ConnectionBanner(isOnline: Boolean, connection: ConnectionState) {
    // When online and connected, the else branch returns from the composable, so nothing is drawn
    // and no space is taken.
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
    // TypingTracker builds the sentence from the names; an empty label draws nothing at all.
    val label = TypingTracker.label(names)
    if (label.isEmpty()) return
    Text(label, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
}

/** Whether the device has a network, following connectivity changes. */
@Composable
fun rememberIsOnline(): Boolean {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The ConnectivityManager may be null; every use goes through a safe call, so without it the
    // device is reported offline.
    val cm = remember(context) { context.getSystemService(android.net.ConnectivityManager::class.java) }
    // The starting value is read once from the current active network, before any callback fires.
    var online by remember { mutableStateOf(cm?.activeNetwork != null) }
    androidx.compose.runtime.DisposableEffect(cm) {
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) { online = true }
            // Losing one network does not mean offline: the active network is read again, so a
            // phone dropping Wi-Fi while still on mobile data stays online.
            override fun onLost(network: android.net.Network) { online = cm?.activeNetwork != null }
        }
        // Registration and unregistration failures are swallowed; if registration fails, the value
        // keeps its initial reading and never updates.
        runCatching { cm?.registerDefaultNetworkCallback(callback) }
        onDispose { runCatching { cm?.unregisterNetworkCallback(callback) } }
    }
    return online
}
