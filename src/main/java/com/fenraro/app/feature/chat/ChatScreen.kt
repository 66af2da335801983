package com.fenraro.app.feature.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.chat.agent.AgentToolsModel
import com.fenraro.app.feature.chat.compose.AttachmentImport
import com.fenraro.app.feature.chat.media.ProvideMediaEnv
import com.fenraro.app.feature.chat.text.ArtifactTarget
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.later.LaterViewModel
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.app.ui.SnackbarMessage
import kotlinx.coroutines.delay

/**
 * The single conversation surface shared by channel and DM conversations: loads the conversation,
 * keeps it in sync with the navigator and the app lifecycle, and hosts the thread body inside the
 * media environment.
 */
@Composable
fun ChatScreen(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    conversation: ConversationRef,
    directory: ChatDirectory,
    memberName: (String) -> String,
    /** Opens another conversation; also used to open a message's source conversation. */
    onOpenConversation: (ConversationRef) -> Unit,
    /** Opens a workspace feature by id. True when the host handled it. */
    onOpenFeature: (String) -> Boolean,
    /** Pops this chat. */
    onBack: () -> Unit,
    /** The signed-in user's notification mode for the open conversation. */
    mode: NotifyMode? = null,
    /** Reads a mode's display label. */
    modeLabel: suspend (NotifyMode) -> String? = { null },
) {
  val context = LocalContext.current
  // Keyed per user so two accounts each get their own view model.
  val factory = ChatViewModel.factory(
      container.apiClient,
      container.diskCache,
      container.socket as ChatSocket,
      { user.id },
      { container.sessionStore.read(user.id)?.workspaceId ?: "" },
  )
  val vm = viewModel<ChatViewModel>(key = "chat-${user.id}", factory = factory)
  val laterFactory = LaterViewModel.factory(
      container.apiClient,
      container.diskCache,
      { container.sessionStore.read(user.id)?.workspaceId ?: "" },
  )
  val laterVm = viewModel<LaterViewModel>(key = "later-${user.id}", factory = laterFactory)
  // Short notice raised by artifact-link handling, shown in the snackbar below.
  var guestNotice by remember { mutableStateOf<String?>(null) }
  // artifact-link effect: markdown or composer mentions open the matching target.
  val onArtifact: (ArtifactTarget) -> Unit = remember(directory, onOpenConversation, onOpenFeature, workspace.myRole) {
    { artifact ->
      openArtifactTarget(artifact, workspace, directory, onOpenFeature, vm, onOpenConversation) { guestNotice = it }
    }
  }
  // The application context keeps the media environment from holding this activity. It is rebuilt
  // only when the container changes.
  val env = remember(container) { ChatServices.media(container, context.applicationContext) }
  // Same key as the view model above, so both resolve to one instance from the store; this factory
  // only runs if no instance exists yet.
  val chatVm = viewModel<ChatViewModel>(
      key = "chat-${user.id}",
      factory = ChatViewModel.factory(
          container.apiClient,
          container.diskCache,
          container.socket as ChatSocket,
          { user.id },
          { container.sessionStore.read(user.id)?.workspaceId ?: "" },
      ),
  )
  // Assigned on every recomposition, so the shared view model always follows the workspace shown
  // here.
  chatVm.workspaceId = workspace.id
  // Per-user outbox dir for pending attachments.
  if (chatVm.outboxDir == null) chatVm.outboxDir = AttachmentImport.outboxDir(context)
  // Created once per view model instance and kept across recompositions. The application context
  // keeps it from holding this activity.
  if (chatVm.e2e == null) {
    chatVm.e2e = ChatServices.e2e(container, context.applicationContext)
  }
  // Per-user store of unsent text keyed by conversation id.
  val drafts = remember(container, user.id) { ChatServices.drafts(container, user.id) }
  LaunchedEffect(workspace.id, user.id, workspace.myRole) {
    // Re-runs when the workspace, user or role changes. The last argument is true only for the
    // "guest" role.
    chatVm.taskLinks.configure(workspace.id, user.id, workspace.myRole == "guest")
  }
  val taskLinkStates by chatVm.taskLinks.states.collectAsStateWithLifecycle()
  // Rebuilt only when its inputs change; guests get no task-link states.
  val markdownContext = remember(directory, taskLinkStates, workspace.myRole) {
    MessageMarkdown.Context(
        channelNames = directory.channelLabels,
        memberNames = directory.memberNames,
        taskLinks = if (workspace.myRole == "guest") emptyMap() else taskLinkStates,
    )
  }
  val chat by chatVm.state.collectAsStateWithLifecycle()
  var messageActionsTarget by remember { mutableStateOf<Message?>(null) }
  val deleteTarget = remember { mutableStateOf<Message?>(null) }
  val editTarget = remember { mutableStateOf<Message?>(null) }
  val profilePeek = remember { mutableStateOf<Message?>(null) }
  // Conversation-scoped: switching to a different conversation resets these.
  val threadRoot = remember(conversation.id) { mutableStateOf<Message?>(null) }
  val laterSheetOpen = remember { mutableStateOf(false) }
  // Keyed on the conversation id, so switching conversations drops a pending report target and
  // closes the sheet.
  var reportTarget by remember(conversation.id) { mutableStateOf<ConversationReportTarget?>(null) }
  val reportSheetOpen = remember(conversation.id) { mutableStateOf(false) }
  var imageViewer by remember { mutableStateOf<Pair<List<Attachment>, Int>?>(null) }
  var e2eGate by remember { mutableStateOf<E2eConversationGateState?>(null) }
  val snackbarHostState = remember { SnackbarHostState() }
  // Per-message actions called straight off the view model.
  val handlers = remember(chatVm, onArtifact, directory.dms, user.id, onOpenConversation) {
    MessageRowHandlers(
        chatVm::toggleReactionAsync,
        { messageActionsTarget = it },
        onArtifact,
        chatVm.taskLinks::ensure,
        { reportTarget = it },
        { images, index -> imageViewer = images to index },
        { e2eGate = it },
        chatVm::resolvePendingAction,
        { sourceConversationOf(it, directory.dms, user.id) },
        onOpenConversation,
    )
  }
  // False for channels and for DMs missing from the directory.
  val agentDm = remember(directory, conversation.id) { directory.dms.firstOrNull { it.id == conversation.id }?.isAgent == true }
  val agentSettingsOpen = remember { mutableStateOf(false) }
  val dmBot = remember(directory, conversation.id) { directory.dms.firstOrNull { it.id == conversation.id }?.members?.firstOrNull { it.isBot == true } }
  // The bot's configured llm model from the workspace member list.
  val botLlmModel = remember(directory, dmBot) { dmBot?.let { b -> directory.members.firstOrNull { it.userId == b.userId }?.botLlmModel } }
  // Null when the DM has no bot member or that bot has no app id. Rebuilt when the bot's app, the
  // workspace or the conversation changes.
  val agentTools = remember(dmBot?.botAppId, workspace.id, conversation.id) {
    dmBot?.botAppId?.let { AgentToolsModel(container.apiClient, workspace.id, it, conversation.id) }
  }
  val agentToolsSelection = remember(conversation.id) { mutableStateOf<String?>(null) }
  val agentToolsPresented = remember(conversation.id) { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Keep polling every 20s while an agent is "thinking".
  LaunchedEffect(chat.isAgentThinking, conversation.id) {
    // Reading chat inside the loop gets the current state each pass, so polling ends at the next
    // check after thinking stops. The first refresh comes 20 s after the effect starts, not at
    // once.
    while (chat.isAgentThinking) {
      delay(20_000)
      chatVm.refresh()
    }
  }
  // Realtime subscriptions are released with the view.
  DisposableEffect(chatVm) { onDispose { chatVm.unbindSocket() } }
  // Pick up a pending scroll target, then load the conversation.
  LaunchedEffect(conversation.id) {
    // Consumed before loading so the load can land on the target, and so the same target is not
    // applied again on a later open.
    container.navigator.consumeScrollTarget(conversation.id)?.let { chatVm.setPendingJump(it) }
    chatVm.loadChannel(conversation.id, conversation.isDM)
  }
  // A scroll target routed to the already-loaded conversation jumps without a re-open.
  val routedScroll by container.navigator.scrollTarget.collectAsStateWithLifecycle()
  LaunchedEffect(routedScroll, conversation.id) {
    // Jumps only when the loaded state already holds this conversation; otherwise the load effect
    // consumes the target before it loads.
    if (routedScroll?.first == conversation.id && chatVm.state.value.channelId == conversation.id) {
      container.navigator.consumeScrollTarget(conversation.id)?.let { chatVm.jumpToAsync(it) }
    }
  }
  DisposableEffect(conversation.id) {
    // Keyed on the conversation id, so this also runs when switching conversations and flushes the
    // draft of the DM being left, not the new one.
    onDispose {
      if (conversation.isDM) chatVm.flushDraftsOnStop(conversation.id)
    }
  }
  // Refresh and retry failed task links on foreground.
  LifecycleEventEffect(Lifecycle.Event.ON_START) {
    // ON_START also fires when the screen first appears, so this refresh runs alongside the
    // initial load.
    chatVm.refresh()
    chatVm.taskLinks.retryFailed()
  }

  // Both snackbars share one host. The guest notice clears its own state on dismiss, and action
  // messages clear through the view model.
  SnackbarMessage(
      hostState = snackbarHostState,
      message = guestNotice,
      onDismiss = { guestNotice = null },
  )
  // Action failures and notices share the same host slot.
  SnackbarMessage(
      hostState = snackbarHostState,
      message = chat.actionError ?: chat.notice,
      onDismiss = chatVm::clearActionMessages,
  )
  ProvideMediaEnv(env) {
    ChatScreenContent(
        container = container,
        user = user,
        workspace = workspace,
        conversation = conversation,
        directory = directory,
        chatVm = chatVm,
        markdownContext = markdownContext,
        onArtifact = onArtifact,
        reportTarget = reportTarget,
        onReportTargetChange = { reportTarget = it },
        reportSheetOpen = reportSheetOpen,
        onBack = onBack,
        agentTools = agentTools,
        agentToolsSelection = agentToolsSelection,
        agentToolsPresented = agentToolsPresented,
        chat = chat,
        imageViewer = imageViewer,
        onImageViewerChange = { imageViewer = it },
        mode = mode,
        scope = scope,
        modeLabel = modeLabel,
        botLlmModel = botLlmModel,
        snackbarHostState = snackbarHostState,
        laterSheetOpen = laterSheetOpen,
        agentDm = agentDm,
        drafts = drafts,
        threadRoot = threadRoot,
        agentSettingsOpen = agentSettingsOpen,
        memberName = memberName,
        handlers = handlers,
        messageActionsTarget = messageActionsTarget,
        onMessageActionsTargetChange = { messageActionsTarget = it },
        laterVm = laterVm,
        deleteTarget = deleteTarget,
        profilePeek = profilePeek,
        editTarget = editTarget,
        env = env,
        e2eGate = e2eGate,
        onE2eGateChange = { e2eGate = it },
    )
  }
}
