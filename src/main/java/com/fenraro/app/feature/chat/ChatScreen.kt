package com.fenraro.app.feature.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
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
import com.fenraro.app.core.realtime.ConnectionState
import com.fenraro.app.feature.chat.agent.AgentActivitySheet
import com.fenraro.app.feature.chat.agent.AgentActivityStrip
import com.fenraro.app.feature.chat.agent.AgentMenu
import com.fenraro.app.feature.chat.agent.AgentSheet
import com.fenraro.app.feature.chat.agent.AgentToolsModel
import com.fenraro.app.feature.chat.agent.AgentToolsSheet
import com.fenraro.app.feature.chat.agent.LivePreviewFull
import com.fenraro.app.feature.chat.agent.SandboxPreview
import com.fenraro.app.feature.chat.agent.agentStatusLabel
import com.fenraro.app.feature.chat.compose.AttachmentImport
import com.fenraro.app.feature.chat.media.ImageViewer
import com.fenraro.app.feature.chat.media.ProvideMediaEnv
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.text.ArtifactTarget
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.chat.voice.TtsClient
import com.fenraro.app.feature.chat.voice.VoiceChatOverlay
import com.fenraro.app.feature.chat.voice.rememberVoiceChat
import com.fenraro.app.feature.huddle.HuddleCallButton
import com.fenraro.app.feature.later.LaterViewModel
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.app.feature.thread.ThreadScreen
import com.fenraro.app.ui.SnackbarMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The single conversation surface shared by channel and DM conversations: loads the conversation,
 * keeps it in sync with the navigator and the app lifecycle, and hosts the conversation body
 * inside the media environment. Tapping the title opens the conversation's details.
 */
@Composable
fun ChatScreen(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    conversation: ConversationRef,
    directory: ChatDirectory,
    memberName: (String) -> String,
    /** Opens another conversation; also used for channel links in messages. */
    onConversationChange: (ConversationRef) -> Unit,
    /** Whether a conversation's notifications should show while this one is open. */
    shouldNotify: (conversationId: String) -> Boolean,
    /** Pops this chat. */
    onBack: () -> Unit,
    /** The signed-in user's notification mode for the open conversation. */
    notifyMode: NotifyMode? = null,
    /** Saves a notification mode; returns an error text, or null when saved. */
    onSaveNotifyMode: suspend (NotifyMode) -> String? = { null },
    /** Opens a workspace feature by id (the board for task links). True when the host handled it. */
    onOpenFeature: (String) -> Boolean = { false },
) {
  val context = LocalContext.current
  // Keyed per user so two accounts each get their own view model.
  val chatVm = viewModel<ChatViewModel>(
      key = "chat-${user.id}",
      factory = ChatViewModel.factory(
          container.apiClient,
          container.diskCache,
          container.socket as ChatSocket,
          { user.id },
          { container.accountScope(user.id) },
      ),
  )
  val laterVm = viewModel<LaterViewModel>(
      key = "later-${user.id}",
      factory = LaterViewModel.factory(container.apiClient, container.diskCache, { container.accountScope(user.id) }),
  )
  // Short notice raised by artifact-link handling, shown in the snackbar below.
  var guestNotice by remember { mutableStateOf<String?>(null) }
  // artifact-link effect: markdown opens the matching channel, board or task.
  val onArtifact: (ArtifactTarget) -> Unit = remember(directory, onConversationChange, onOpenFeature, workspace.myRole) {
    { artifact ->
      openArtifactTarget(artifact, workspace, directory, onOpenFeature, chatVm, onConversationChange) { guestNotice = it }
    }
  }
  // The application context keeps the media environment from holding this activity.
  val env = remember(container) { ChatServices.media(container, context.applicationContext) }
  // Assigned on every recomposition, so the shared view model always follows the workspace shown here.
  chatVm.workspaceId = workspace.id
  if (chatVm.outboxDir == null) chatVm.outboxDir = AttachmentImport.outboxDir(context)
  // Encrypted DMs decrypt through the account's one E2E service.
  if (chatVm.e2e == null) chatVm.e2e = ChatServices.e2e(container, context.applicationContext)
  // Per-user store of unsent text keyed by conversation id.
  val drafts = remember(container, user.id) { ChatServices.drafts(container, user.id) }
  LaunchedEffect(workspace.id, user.id, workspace.myRole) {
    chatVm.taskLinks.configure(workspace.id, user.id, workspace.myRole == "guest")
  }
  val taskLinkStates by chatVm.taskLinks.states.collectAsStateWithLifecycle()
  // Guests get no task-link states.
  val markdownContext = remember(directory, taskLinkStates, workspace.myRole) {
    MessageMarkdown.Context(
        channels = directory.channelLabels,
        memberNames = directory.memberNames,
        taskStates = if (workspace.myRole == "guest") emptyMap() else taskLinkStates,
    )
  }
  val chat by chatVm.state.collectAsStateWithLifecycle()
  var messageActionsTarget by remember { mutableStateOf<Message?>(null) }
  var imageViewer by remember { mutableStateOf<Pair<List<ViewerImage>, Int>?>(null) }
  var showChannelInfo by remember(conversation.id) { mutableStateOf(false) }
  var threadRoot by remember(conversation.id) { mutableStateOf<Message?>(null) }
  val snackbarHostState = remember { SnackbarHostState() }
  // An agent DM: its bot member names the agent whose tools, activity and voice the screen offers.
  val dmBot = directory.dms.firstOrNull { it.id == conversation.id }?.members?.firstOrNull { it.isBot == true }
  val agentTools = remember(workspace.id, conversation.id, dmBot?.botAppId) {
    dmBot?.botAppId?.let { AgentToolsModel(container.apiClient, workspace.id, it, conversation.id) }
  }
  val agentSheet = remember(conversation.id) { mutableStateOf<AgentSheet?>(null) }
  var showAgentActivity by remember(conversation.id) { mutableStateOf(false) }
  var showVoice by remember(conversation.id) { mutableStateOf(false) }
  var preview by remember(conversation.id) { mutableStateOf<SandboxPreview?>(null) }
  val handlers = remember(chatVm, onArtifact, directory, memberName) {
    MessageRowHandlers(
        onReact = chatVm::toggleReactionAsync,
        onLongPress = { messageActionsTarget = it },
        onArtifact = onArtifact,
        ensureTaskLinks = EnsureTaskLinks(chatVm.taskLinks),
        onOpenImages = { images, index -> imageViewer = images to index },
        resolvePendingAction = chatVm::resolvePendingAction,
        onOpenPreview = { preview = it },
        onOpenThread = { threadRoot = it },
        memberName = { id -> directory.memberName(id) ?: memberName(id) },
    )
  }
  // Keep polling every 20s while an agent is "thinking".
  LaunchedEffect(chat.isAgentThinking, conversation.id) {
    while (chat.isAgentThinking) {
      delay(20_000)
      chatVm.refresh()
    }
  }
  // Socket events feed the view model while the screen is shown.
  DisposableEffect(chatVm) {
    chatVm.attach(container.socket.events)
    DetachChatOnDispose(chatVm)
  }
  // Pick up a pending scroll target, then load the conversation.
  LaunchedEffect(conversation.id) {
    // Consumed before loading so the load can land on the target.
    container.navigator.consumeScrollTarget(conversation.id)?.let { chatVm.pendingJump = it }
    chatVm.loadChannel(conversation.id, conversation.isDM)
  }
  DisposableEffect(conversation.id) { UnloadChannelOnDispose(chatVm, conversation) }
  // A scroll target routed to the already-loaded conversation jumps without a re-open.
  val routedScroll by container.navigator.scrollTarget.collectAsStateWithLifecycle()
  LaunchedEffect(routedScroll, conversation.id) {
    if (routedScroll?.first == conversation.id && chatVm.state.value.channelId == conversation.id) {
      container.navigator.consumeScrollTarget(conversation.id)?.let { chatVm.jumpToAsync(it) }
    }
  }
  // Refresh and retry failed task links on foreground.
  LifecycleEventEffect(Lifecycle.Event.ON_START) {
    chatVm.refresh()
    chatVm.taskLinks.retryFailed()
  }

  // Both snackbars share one host.
  SnackbarMessage(hostState = snackbarHostState, message = guestNotice, onDismiss = { guestNotice = null })
  SnackbarMessage(hostState = snackbarHostState, message = chat.actionError ?: chat.notice, onDismiss = chatVm::clearActionMessages)
  ProvideMediaEnv(env) {
    val root = threadRoot
    if (root != null) {
      ThreadScreen(
          container = container,
          user = user,
          workspaceId = workspace.id,
          root = root,
          isDM = conversation.isDM,
          directory = directory,
          markdownContext = markdownContext,
          onBack = { threadRoot = null },
          supportsIdempotentSends = { chatVm.state.value.supportsIdempotentSends },
      )
    } else if (showChannelInfo) {
      ChannelInfoScreen(
          api = container.apiClient,
          channelId = conversation.id,
          channel = directory.channels.find { it.id == conversation.id },
          title = conversationTitle(conversation),
          isDM = conversation.isDM,
          onOpenImages = { images, index -> imageViewer = images to index },
          onDismiss = {
            showChannelInfo = false
            onBack()
          },
          onClose = { showChannelInfo = false },
      )
    } else {
      ChatScreenContent(
          user = user,
          conversation = conversation,
          directory = directory,
          chatVm = chatVm,
          chat = chat,
          connection = container.socket.state,
          markdownContext = markdownContext,
          handlers = handlers,
          drafts = drafts,
          memberName = memberName,
          onBack = onBack,
          snackbarHostState = snackbarHostState,
          notifyMode = notifyMode,
          onSaveNotifyMode = onSaveNotifyMode,
          messageActionsTarget = messageActionsTarget,
          onMessageActionsTargetChange = { messageActionsTarget = it },
          laterVm = laterVm,
          onTitleClick = { showChannelInfo = true },
          actions = {
            // An agent DM gets the agent's menu and voice chat; every other conversation the call button.
            if (agentTools != null) {
              TextButton(onClick = { showVoice = true }) { Text("🎙") }
              val scope = rememberCoroutineScope()
              AgentMenu(
                  modelName = null,
                  onNewConversation = { scope.launch { StartAgentConversation(agentTools, snackbarHostState)(this) } },
                  onExtraAction = null,
                  onOpen = { agentSheet.value = it },
              )
            } else {
              HuddleCallButton(container, conversation.id, conversation.title, conversation.isDM, workspace.id)
            }
          },
          aboveComposer = { isOnline, connection ->
            agentStatusLabel(dmBot != null, chat.messages, chat.isAgentThinking, chat.agentSteps, isOnline, connection == ConnectionState.CONNECTED)
                ?.let { status -> AgentActivityStrip(conversation.title, status, chat.agentSteps, chat.isAgentThinking) { showAgentActivity = true } }
          },
      )
    }
    val sheet = agentSheet.value
    if (sheet != null && agentTools != null) {
      AgentToolsSheet(sheet, conversation.title, agentTools, onActivated = { refreshAgentSheet(chatVm, agentSheet) }, onDismiss = { agentSheet.value = null })
    }
    if (showAgentActivity) {
      AgentActivitySheet(conversation.title, chat.agentSteps, chat.isAgentThinking) { showAgentActivity = false }
    }
    // Voice chat with the agent; the TTS client sends the bearer only where the media auth allows it.
    if (showVoice) {
      val tts = remember(container) {
        val http = env.client.http.newBuilder().addInterceptor { c ->
          val token = container.mediaAuth.bearerToken(c.request().url.toString())
          c.proceed(c.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
        }.build()
        TtsClient(http, { container.serverConfig.apiBaseUrl }, RefreshApiIfNeeded(container))
      }
      VoiceChatOverlay(rememberVoiceChat(chatVm, tts, workspace.id), conversation.title) { showVoice = false }
    }
    preview?.let { LivePreviewFull(container.apiClient, it) { preview = null } }
    // Image viewer over either page, only composed while an album is presented.
    imageViewer?.let { (images, start) ->
      ImageViewer(images = images, initialIndex = start, onDismiss = { imageViewer = null })
    }
  }
}

/**
 * Routes a tapped artifact link: opens its channel, opens its board (or task) through the host's
 * feature switch, or reports a notice.
 */
fun openArtifactTarget(
    target: ArtifactTarget,
    workspace: Workspace,
    directory: ChatDirectory,
    onOpenFeature: (String) -> Boolean,
    model: ChatViewModel,
    onConversation: (ConversationRef) -> Unit,
    onNotice: (String) -> Unit,
) {
  // Only task targets carry a link state. Every other target is routed with a null state.
  val task = target as? ArtifactTarget.Task
  val linkState = task?.let { model.taskLinks.state(task.taskId) }
  when (val route = ArtifactRouting.route(target, linkState, workspace.myRole == "guest")) {
    is ArtifactRoute.Channel -> {
      // A channel id missing from the directory makes the tap a silent no-op.
      val channel = directory.channels.firstOrNull { it.id == route.channelId } ?: return
      onConversation(ConversationRef(channel.id, channel.name, false, channel.type == "private"))
    }
    is ArtifactRoute.Board -> ArtifactRouting.openBoard(route.link, onOpenFeature)?.let(onNotice)
    is ArtifactRoute.Notice -> onNotice(route.text)
  }
}

private fun refreshAgentSheet(model: ChatViewModel, agentSheet: MutableState<AgentSheet?>) {
    // The sheet is dismissed before the reload, so it does not keep showing old content.
    setAgentSheet(agentSheet, null)
    model.refresh()
}

private fun setAgentSheet(sheetState: MutableState<AgentSheet?>, value: AgentSheet?) {
    sheetState.value = value
}
