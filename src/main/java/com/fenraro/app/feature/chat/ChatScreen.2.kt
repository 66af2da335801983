/*
 * Renders one conversation. It gets a ChatViewModel scoped to the conversation id, collects its
 * state and picks one of three full-screen views: the thread view while a message is selected, the
 * channel-info page while that flag is set, or the main scaffold with the top bar, composer dock
 * and message list. Sheets, dialogs and overlays each hang off a piece of remembered local state.
 * Each is composed after the scaffold only while its state is set, and its callbacks clear that
 * state. Disposable effects tell the view model about lifecycle pause and resume and about opening
 * and closing the conversation thread.
 */
package com.fenraro.app.feature.chat

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.chat.agent.AgentActivitySheet
import com.fenraro.app.feature.chat.agent.AgentSheet
import com.fenraro.app.feature.chat.agent.AgentToolsModel
import com.fenraro.app.feature.chat.agent.AgentToolsSheet
import com.fenraro.app.feature.chat.agent.LivePreviewFull
import com.fenraro.app.feature.chat.agent.SandboxPreview
import com.fenraro.app.feature.chat.compose.DraftStore
import com.fenraro.app.feature.chat.compose.EmojiPickerSheet
import com.fenraro.app.feature.chat.media.ImageViewer
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.voice.TtsClient
import com.fenraro.app.feature.chat.voice.VoiceChatOverlay
import com.fenraro.app.feature.chat.voice.rememberVoiceChat
import com.fenraro.app.feature.later.LaterViewModel
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.app.feature.thread.ThreadScreen
import kotlinx.coroutines.launch

/**
 * The opt-in is required because the Material 3 TopAppBar used in the scaffold is an experimental
 * API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    ref: ConversationRef,
    directory: ChatDirectory,
    laterModel: LaterViewModel,
    onOpenFiles: (Channel?) -> Unit,
    onBack: () -> Unit,
    openAgentActivity: Boolean = false,
    draftStore: DraftStore? = null,
    onOpenThread: (Message) -> Unit = {},
    agentTools: AgentToolsModel? = null,
) {
    // Keying by ref.id gives each conversation its own ViewModel in the owner's store. The factory
    // lambda runs only when no instance exists for that key, so later changes to user or workspace
    // do not rebuild an existing model.
    val vm = viewModel(key = ref.id) {
        ChatViewModel(
            api = container.apiClient,
            store = container.messageStore,
            workspaceId = workspace.id,
            channelId = ref.id,
            currentUserId = user.id,
            currentUserName = user.name,
            voice = container.callManager,
        )
    }
    // Each emission of vm.state triggers a recomposition. Lambdas that read state later read the
    // delegate's current value, not the value from the composition that created them.
    val state by vm.state.collectAsState()
    // Stable context for the rich message renderer and the edit flow.
    val markdownContext = remember(workspace.id, ref.id, directory) {
        // This is recomputed only when the workspace id, the conversation id or the directory
        // instance changes. Changes to other workspace fields keep the cached context.
        ChatViewModel.markdownContext(workspace, ref.id, directory)
    }
    // The chat media pipeline, built off this screen's scope and the shared API client.
    val mediaEnv = rememberMediaEnv(container.apiClient, vm, workspace.id, ref.id)
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Failures of the VM's fire-and-forget ops are shown as a transient snackbar over the chat.
    val snackbarHostState = remember { SnackbarHostState() }
    // The surfacedErrors member is passed by reference, so RouteSnackbar reads it from vm itself.
    RouteSnackbar(vm, snackbarHostState, ChatViewModel::surfacedErrors)

    // Sheet / dialog presentation state: the long-press menu, its emoji-picker sheet, the delete
    // confirmation, the forward sheet and the pinned-messages list.
    var menuMessage by remember { mutableStateOf<Message?>(null) }
    // Each nullable target is both the visibility flag and the payload for its sheet. Setting it
    // to a message shows the sheet for that message, and null hides it.
    var emojiTarget by remember { mutableStateOf<Message?>(null) }
    var deleteTarget by remember { mutableStateOf<Message?>(null) }
    var forwardTarget by remember { mutableStateOf<Message?>(null) }
    var showPins by remember { mutableStateOf(false) }
    // The message the composer is replying to.
    var replyTarget by remember { mutableStateOf<Message?>(null) }

    // `selectedMessage` doubles as the thread-open flag (non-null → show thread).
    var selectedMessage by remember { mutableStateOf<Message?>(null) }

    // Open a message's thread.
    val openMessageThread: (Message) -> Unit = { message ->
        selectedMessage = message
        onOpenThread(message)
    }

    // Presented image viewer (album + start index) from a tapped image thumbnail.
    var imageViewer by remember { mutableStateOf<Pair<List<ViewerImage>, Int>?>(null) }
    // Channel-info page; tapping the top bar title opens it.
    var showChannelInfo by remember { mutableStateOf(false) }
    // This is enabled only while the info page is up, so system back closes the page instead of
    // leaving the chat. When disabled, back falls through to outer handlers.
    BackHandler(enabled = showChannelInfo) { showChannelInfo = false }
    // Voice chat (TTS) overlay flag and the open sandbox preview overlay.
    var showVoice by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<SandboxPreview?>(null) }
    val context = LocalContext.current

    // Show each classified notice once as a transient snackbar, then dismiss it.
    val noticeMessage = when (val n = state.notice) {
        // Fixed texts cover the classified notices. A sync notice carries its own user-facing
        // text, and a null notice maps to null, so no snackbar is shown.
        ChatViewNotice.InvalidChannelId -> "This message can't be opened."
        ChatViewNotice.UnsupportedFileType -> "This file type can't be previewed."
        ChatViewNotice.CorruptSwiftUIData -> "Preview data couldn't be read."
        ChatViewNotice.OversizedArtifact -> "This attachment is too large to preview."
        is ChatViewNotice.Sync -> n.error.userMessage
        null -> null
    }
    // The effect restarts only when the text changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, so dismissNotice runs after it is gone. If a new key cancels the
    // effect mid-show, dismissNotice is skipped for the earlier notice.
    LaunchedEffect(noticeMessage) {
        noticeMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            vm.dismissNotice()
        }
    }

    // The open agent command sheet.
    var agentSheet by remember { mutableStateOf<AgentSheet?>(null) }
    // The agent activity sheet, also opened on request via [openAgentActivity].
    var showAgentActivity by remember { mutableStateOf(openAgentActivity) }
    // An already-open chat can be re-targeted with a fresh request, so the one-shot flag is
    // mirrored into state the sheet reads.
    LaunchedEffect(openAgentActivity) {
        // The flag is only ever set to true here. A LaunchedEffect keyed on a Boolean reruns only
        // when the value changes, so a second true request with no false in between does not
        // reopen a sheet the user dismissed.
        if (openAgentActivity) showAgentActivity = true
    }

    // Pause/resume the conversation with the app lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // If the lifecycle owner or the view model changes, the old observer is removed before a new
    // one is registered.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> vm.pauseForLifecycle()
                Lifecycle.Event.ON_RESUME -> vm.resumeForLifecycle()
                else -> Unit
            }
        }
        // A newly added observer is sent the lifecycle's catch-up events up to its current state.
        // When the owner is already resumed, resumeForLifecycle therefore runs right at
        // registration.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Handlers take the live pinned ids and messages from this composition's state. Inside onTap,
    // the channel kind is looked up in the directory when the tap happens. A missing channel name
    // becomes an empty string before being passed to the quick-open calls.
    val messageHandlers = rememberChatMessageHandlers(
        vm = vm,
        currentUserId = user.id,
        currentUserName = user.name,
        pinnedIds = state.pinnedIds,
        messages = state.messages,
        mediaEnv = mediaEnv,
        clipboard = clipboard,
        onMessageTap = { message -> openMessageThread(message) },
        // `current` is read at call time.
        onTap = { message, current, artifact ->
            openNavLinkAttachment(
                message = current,
                context = markdownContext,
                channelKind = directory.channels.find { it.id == ref.id }?.kind,
                artifact = artifact,
                openArtifactTab = { workspaceId, channelId, tab ->
                    vm.quickOpenArtifactTab(workspaceId, channelId, markdownContext.channelName ?: "", tab)
                },
                openAgentWorkspace = { workspaceId, channelId, path, _ ->
                    vm.quickOpenAgentWorkspace(workspaceId, channelId, markdownContext.channelName ?: "", path)
                },
                onOpenAgentFile = { workspaceId, channelId, file -> vm.openFileInGroup(workspaceId, channelId, file, null) },
                openDocument = { workspaceId, channelId, docId -> vm.quickOpenDocument(workspaceId, channelId, null, docId) },
                onOpenExternal = { url ->
                    try {
                        // ACTION_VIEW hands the URL to whichever installed app claims it.
                        // Uri.parse does no validation, so a malformed URL only shows up here as
                        // ActivityNotFoundException.
                        context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
                    } catch (e: android.content.ActivityNotFoundException) {
                        // No installed app handles this link; leave the chat as it is.
                    }
                },
                selectMarkdownTextRange = null,
            )
        },
        // Long-press opens the actions menu; on the message being edited it dismisses the edit.
        onLongPress = { msg, current ->
            if (current?.id == msg.id) vm.clearEdit() else menuMessage = msg
        },
        myReactionEmojis = ChatScreen.myReactionEmojis,
        taskLinks = vm.taskLinks,
    )

    // Video import → compress → send.
    val importVideo: (Uri) -> Unit = { uri ->
        vm.importVideo(workspace.id, ref.id, uri, context.contentResolver, container.apiClient)
    }

    // This is read once per composition and passed to the composer dock.
    val voiceEnabled = ChatScreen.voiceEnabled

    // Open this conversation's message thread when entered, torn down on leave.
    DisposableEffect(ref.id, ref.kind) {
        // Switching to another id or kind runs onDispose first, so closeThread for the old
        // conversation always precedes openThread for the new one.
        vm.openThread(kind = ref.kind, origin = ChatThreadOrigin.Sidebar)
        onDispose { vm.closeThread() }
    }

    // The delegated var is copied to a local val so the null check can smart-cast it.
    val rootState = selectedMessage
    if (rootState != null) {
        // Thread view. The latest root message is resolved live so the root card reflects
        // store updates while the thread is open.
        val threadId = workspace.id
        // If the root was edited in the store, the lookup returns the updated copy. If it is no
        // longer in state.messages, the snapshot captured on selection is shown instead.
        val root = state.messages.find { it.id == rootState.id } ?: rootState
        // supportsIdempotentSends is passed as a lambda over vm.state.value, so ThreadScreen sees
        // the value current at each call rather than the value from this composition.
        ThreadScreen(
            container = container,
            user = user,
            workspaceId = threadId,
            root = root,
            isDM = ref.isDM,
            directory = directory,
            supportsIdempotentSends = { vm.state.value.supportsIdempotentSends },
            markdownContext = markdownContext,
            onOpenThread = onOpenThread,
            taskLinks = vm.taskLinks::resolve,
            onBack = { selectedMessage = null },
        )
        // Returning here drops the scaffold and every sheet below from composition while the
        // thread is open. Their flags are remembered above this point, so they survive and
        // reappear when the thread closes.
        return
    }

    // onDismiss closes the page and also leaves the chat through onBack. onClose only returns to
    // the chat view.
    if (showChannelInfo) {
        // Channel-info page. A tapped image thumbnail presents the viewer above the page.
        ChannelInfoScreen(
            api = container.apiClient,
            channelId = ref.id,
            channel = directory.channels.find { it.id == ref.id },
            title = conversationTitle(ref),
            isDM = ref.isDM,
            onOpenImages = { images, index -> imageViewer = images to index },
            onDismiss = {
                showChannelInfo = false
                onBack()
            },
            onClose = { showChannelInfo = false },
        )
        // Presented image viewer over the info page.
        imageViewer?.let { (images, start) ->
            ImageViewer(
                images = images,
                initialIndex = start,
                onDismiss = { imageViewer = null },
            )
        }
        // Of all the overlays, only the image viewer is composed over the info page. Menus, sheets
        // and the other overlays stay hidden until the page closes.
        return
    }

    // The scaffold padding is passed to ChatContent so the message list is inset by the top bar
    // and the composer dock.
    Scaffold(
        topBar = {
            TopAppBar(
                // Conversation title → conversation details.
                title = {
                    Text(conversationTitle(ref), Modifier.clickable(onClickLabel = "Conversation details") { showChannelInfo = true })
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    topBarActions(
                        container = container,
                        workspace = workspace,
                        ref = ref,
                        vm = vm,
                        state = state,
                        agentTools = agentTools,
                        scope = scope,
                        snackbarHostState = snackbarHostState,
                        onShowVoice = { showVoice = true },
                        onOpenAgentSheet = { agentSheet = it },
                        onShowChannelInfo = { showChannelInfo = true },
                        onShowPins = { showPins = true },
                    )
                },
            )
        },
        bottomBar = {
            ChatComposerDock(
                container = container,
                voiceEnabled = voiceEnabled,
                ref = ref,
                vm = vm,
                draftStore = draftStore,
                directory = directory,
                user = user,
                replyTarget = replyTarget,
                onClearReply = { replyTarget = null },
                state = state,
                onOpenAgentActivity = { showAgentActivity = true },
                onImportVideo = importVideo,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        ChatContent(
            container = container,
            vm = vm,
            ref = ref,
            user = user,
            markdownContext = markdownContext,
            messageHandlers = messageHandlers,
            state = state,
            contentPadding = padding,
        )
    }

    // Long-press action menu.
    menuMessage?.let { m ->
        val actions = MessageActions.of(m, user.id, state.pinnedIds.contains(m.id))
        // Every callback clears menuMessage. The ones that hand off to another sheet, the thread
        // or the composer set that target in the same step, so the menu is replaced in one
        // recomposition. onPin flips the message's current membership in pinnedIds.
        MessageActionsSheet(
            message = m,
            actions = actions,
            onReact = { emoji ->
                vm.toggleReaction(m, emoji)
                menuMessage = null
            },
            onOpenEmojiPicker = {
                emojiTarget = m
                menuMessage = null
            },
            onOpenThread = {
                selectedMessage = m
                menuMessage = null
            },
            onForward = {
                forwardTarget = m
                menuMessage = null
            },
            onPin = {
                vm.setPinnedAsync(m.id, !state.pinnedIds.contains(m.id))
                menuMessage = null
            },
            onReply = {
                replyTarget = m
                menuMessage = null
            },
            onDelete = {
                deleteTarget = m
                menuMessage = null
            },
            onDismiss = { menuMessage = null },
            onSaveForLater = {
                menuMessage = null
                scope.launch {
                    // The coroutine runs in rememberCoroutineScope and is cancelled if the screen
                    // leaves composition. The confirmation appears only after save returns
                    // normally.
                    laterModel.save(m)
                    snackbarHostState.showSnackbar("Saved for later")
                }
            },
        )
    }

    // Full-catalog emoji picker → reacts on tap.
    emojiTarget?.let { m ->
        EmojiPickerSheet(
            onPick = { emoji -> vm.toggleReaction(m, emoji); emojiTarget = null },
            onDismiss = { emojiTarget = null },
        )
    }

    // Delete confirmation — destructive; confirming removes the message.
    deleteTarget?.let { m ->
        DeleteMessageDialog(
            onConfirm = { vm.deleteMessage(m); deleteTarget = null },
            onDismiss = { deleteTarget = null },
        )
    }

    // Forward sheet → pick a destination + optional note.
    forwardTarget?.let { m ->
        val forwardTargets = remember(directory, user.id) { directory.forwardTargets(user.id) }
        // The destination list is remembered inside this let, so it is computed only while the
        // sheet is shown and again each time it reopens. A null destination closes the sheet
        // without forwarding.
        ForwardSheet(
            message = m,
            targets = forwardTargets,
            onForward = { destId, note ->
                destId?.let { vm.forwardMessage(m, it, note) }
                forwardTarget = null
            },
            onDismiss = { forwardTarget = null },
        )
    }

    // Pinned-messages list; tapping a row jumps into its thread, each row can be unpinned.
    if (showPins) {
        // onUnpin leaves the sheet open so several rows can be unpinned in a row.
        PinnedMessagesSheet(
            pins = state.pins,
            onJumpTo = { entry ->
                vm.message(entry.messageId)?.let {
                    // This branch runs only when the view model can resolve the pinned id to a
                    // message. Otherwise the tap does nothing and the sheet stays open.
                    showPins = false
                    selectedMessage = it
                }
            },
            onUnpin = { id -> vm.setPinnedAsync(id, false) },
            onDismiss = { showPins = false },
        )
    }

    // Image viewer — only composed while an album is presented.
    imageViewer?.let { (images, start) ->
        ImageViewer(
            images = images,
            initialIndex = start,
            onDismiss = { imageViewer = null },
        )
    }

    // Agent command sheet, shown only when agent tools are available.
    val sheet = agentSheet
    // Both values must be present. With agentTools null, a set agentSheet shows nothing. onBack
    // also clears the agent query, while onDismiss only closes the sheet.
    if (sheet != null && agentTools != null) {
        AgentToolsSheet(
            sheet = sheet,
            channelName = ref.title,
            model = agentTools,
            onBack = {
                agentSheet = null
                vm.clearAgentQuery()
            },
            onDismiss = { agentSheet = null },
        )
    }

    // Voice chat overlay. The TTS client and controller are only created while it is shown.
    if (showVoice) {
        // The controller and the remembered TtsClient exist only while showVoice is true. Closing
        // the overlay discards them, and reopening builds new ones.
        val controller = rememberVoiceChat(
            vm = vm,
            tts = remember(container) {
                // The host and the access token are supplied as lambdas, so each request reads the
                // current server config and token instead of values captured at creation.
                TtsClient(
                    http = mediaEnv.client.http,
                    host = { container.serverConfig.apiBaseUrl },
                    accessToken = { container.tokenStore.accessToken() },
                )
            },
            workspaceId = workspace.id,
        )
        // Dismissing only clears the flag, and that removes the controller and client from
        // composition along with the overlay.
        VoiceChatOverlay(
            controller = controller,
            channelName = ref.title,
            onDismiss = { showVoice = false },
        )
    }

    // HTML preview overlay.
    preview?.let { sandbox ->
        LivePreviewFull(api = container.apiClient, preview = sandbox, onDismiss = { preview = null })
    }

    // Agent activity sheet.
    if (showAgentActivity) {
        // Steps and the thinking flag come from the current state, so the sheet updates as the
        // view model emits new agent activity.
        AgentActivitySheet(
            channelName = ref.title,
            steps = state.agentSteps,
            isThinking = state.isAgentThinking,
            onDismiss = { showAgentActivity = false },
        )
    }
}
