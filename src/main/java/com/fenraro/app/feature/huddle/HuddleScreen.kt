/*
 * Draws the full-screen call from a HuddleState snapshot and sends every user action to
 * HuddleManager. CallContent lays out the header, the error rows, the stage and the control row.
 * It opens at most one modal sheet at a time, chosen by its local sheet value. HuddleStage picks
 * between an alone view, a gallery grid, one focused participant over a strip, and a shared screen
 * over the strip; the mode and focus live in remembered state that the Focus callbacks change.
 * VideoTrackView attaches a LiveKit TextureViewRenderer to the current track and moves it when the
 * track changes.
 */
package com.fenraro.app.feature.huddle

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.ui.theme.NzeroColors
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.RendererCommon

/** The sheets the call screen can open over the stage. */
private enum class CallSheet { REACTIONS, CHAT, ASSISTANT, CONNECTORS, AUDIO, DEBUG }

/**
 * The full call screen: header with minimize and picture-in-picture, the stage of participants,
 * the controls (mic, camera, screen share, reactions, chat, more, leave) and their sheets.
 * Back minimizes to the mini bar; the call keeps running.
 */
@Composable
fun HuddleScreen(state: HuddleState, manager: HuddleManager) {
    BackHandler { manager.minimize() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        CallContent(state, manager)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallContent(state: HuddleState, manager: HuddleManager) {
    // Local UI state. sheet names the one open bottom sheet, or null. menuOpen drives the overflow
    // menu. confirmLeave shows the leave dialog.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pip = LocalHuddlePip.current
    // The chat and reaction state is a separate flow from HuddleState. It supplies the reactions
    // overlay, the unread badge and the chat sheet's messages.
    val conversation by manager.conversation.state.collectAsStateWithLifecycle()
    var sheet by remember { mutableStateOf<CallSheet?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }

    // The assistant's connectors belong to the session, so they load once it is known.
    LaunchedEffect(state.sessionId) { FetchAssistantConnectors(manager)(this) }
    // Keyed on the controller, so its stage bounds are reset to null when the controller changes
    // or this content leaves composition.
    DisposableEffect(pip) { ClearStageBounds(pip) }
    // Reactions fade out after their time to live.
    LaunchedEffect(conversation.reactions) {
        // The effect restarts whenever the reactions list changes, which cancels a pending delay.
        // Pruning therefore runs only after the list stays unchanged for REACTION_TTL_MS, and an
        // empty list waits for nothing.
        if (conversation.reactions.isNotEmpty()) {
            delay(HuddleConversation.REACTION_TTL_MS)
            manager.conversation.pruneReactions()
        }
    }
    // The screen-capture consent result carries the permission the room needs to share.
    val screenConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) manager.setScreenShareAsync(true, result.data)
    }

    // statusBarsPadding keeps the header clear of the system status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(state.channelLabel.orEmpty(), style = MaterialTheme.typography.titleMedium, maxLines = 1)
                // The status text is computed during composition from manager.now(), through
                // callStatus below.
                Text(callStatus(state, manager.now()), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The picture-in-picture button appears only when a controller is provided and reports
            // that it is available.
            if (pip != null && pip.isAvailable()) IconButton(onClick = { pip.enter() }, content = HuddleComposables.PipIcon)
            TextButton(onClick = manager::minimize, content = HuddleComposables.MinimizeText)
        }
        if (state.isReconnecting) HuddleComposables.ReconnectingRow()
        state.connectionError?.let { error ->
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(error, color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Try again clears the error and rejoins with the channel, label, direct flag,
                    // video flag and workspace held in state. With no channel id, it only clears
                    // the error.
                    FilledTonalButton(onClick = {
                        manager.clearConnectionError()
                        state.channelId?.let { manager.join(it, state.channelLabel.orEmpty(), state.isDirect, state.withVideo, state.workspaceId) }
                    }, content = HuddleComposables.TryAgainText)
                    // Dismiss abandons the failed call by leaving it.
                    OutlinedButton(onClick = manager::leave, content = HuddleComposables.DismissOutlinedButtonText)
                }
            }
        }
        state.controlError?.let { error ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // Dismisses the control error by clearing it in the manager.
                TextButton(onClick = ClearControlError(manager), content = HuddleComposables.DismissButtonText)
            }
        }
        // weight(1f) gives the stage all the height left between the header rows and the control
        // row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The stage's Leave button opens the same confirmation as the control row instead of
            // leaving at once.
            HuddleStage(state, manager, onLeave = { confirmLeave = true })
            // Reactions float over the stage for a few seconds.
            Row(Modifier.align(Alignment.BottomStart).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each floating reaction gets a content description that names the sender and the
                // emoji for screen readers.
                conversation.reactions.forEach { r ->
                    Text("${r.emoji} ${r.name}", Modifier.semantics { contentDescription = "${r.name} reacted ${r.emoji}" })
                }
            }
        }
        // Controls.
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled until connected and while a microphone change is pending, so taps cannot
            // pile up during a toggle.
            ControlButton(if (state.micEnabled) "🎙" else "🔇", if (state.micEnabled) "Mute microphone" else "Unmute microphone",
                enabled = state.isConnected && !state.micBusy) { manager.toggleMicrophone() }
            // Requests the opposite of the current camera state, disabled while a camera change is
            // in flight.
            ControlButton(if (state.cameraEnabled) "📹" else "📷", if (state.cameraEnabled) "Turn camera off" else "Turn camera on",
                enabled = state.isConnected && !state.cameraBusy) { manager.setCameraAsync(!state.cameraEnabled) }
            // While sharing, a Stop sharing button replaces the share control.
            if (state.screenSharing) {
                TextButton(onClick = { manager.setScreenShareAsync(false) }, enabled = !state.screenBusy,
                    content = HuddleComposables.StopSharingText)
            } else {
                ControlButton("🖥", "Share screen", enabled = state.isConnected && !state.screenBusy) {
                    // A missing projection service ends in a control error. Otherwise the consent
                    // intent is launched, and the launcher above starts sharing only on RESULT_OK
                    // with data.
                    val projection = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                    if (projection != null) screenConsent.launch(projection.createScreenCaptureIntent())
                    else manager.reportControlError("Screen sharing isn't available on this device.")
                }
            }
            // Reactions need a live connection. Chat needs only a session id, so it may open
            // before the media connection is up.
            TextButton(onClick = { sheet = CallSheet.REACTIONS }, enabled = state.isConnected, content = HuddleComposables.ReactText)
            // The unread count is appended to the glyph, so 3 unread shows as "💬 3".
            ControlButton(if (conversation.unread > 0) "💬 ${conversation.unread}" else "💬", "Huddle chat", enabled = state.sessionId != null) {
                sheet = CallSheet.CHAT
            }
            // The Box anchors the dropdown menu to the More button.
            Box {
                ControlButton("⋯", "More call options") { menuOpen = true }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Every menu item first sets menuOpen to false, then opens its sheet or runs
                    // its action.
                    DropdownMenuItem(text = { Text("Audio: ${audioRouteLabel(state.audioRoute)}") }, onClick = { menuOpen = false; sheet = CallSheet.AUDIO })
                    // Flip camera is offered only while the camera is on and no flip is already
                    // running.
                    DropdownMenuItem(text = HuddleComposables.FlipCameraText, enabled = state.cameraEnabled && !state.flipBusy,
                        onClick = { menuOpen = false; manager.switchCameraAsync() })
                    DropdownMenuItem(text = HuddleComposables.HuddleAiText, onClick = { menuOpen = false; sheet = CallSheet.ASSISTANT })
                    DropdownMenuItem(text = HuddleComposables.ConnectorsText, onClick = { menuOpen = false; sheet = CallSheet.CONNECTORS })
                    DropdownMenuItem(text = HuddleComposables.DebugInfoText, onClick = { menuOpen = false; sheet = CallSheet.DEBUG })
                }
            }
            TextButton(onClick = { confirmLeave = true }, content = HuddleComposables.leaveCallLabel)
        }
    }

    // Confirming closes the dialog first and then leaves. Cancel or dismissal only closes it.
    if (confirmLeave) AlertDialog(
        onDismissRequest = { confirmLeave = false },
        title = { Text("Leave the huddle?") },
        confirmButton = { TextButton(onClick = { confirmLeave = false; manager.leave() }, content = HuddleComposables.LeaveText) },
        dismissButton = { TextButton(onClick = { confirmLeave = false }, content = HuddleComposables.CancelText) },
    )

    // When no sheet is open, composition ends here. Otherwise open holds the non-null sheet for
    // the block below.
    val open = sheet ?: return
    // Closing the chat sheet also tells the conversation it is no longer open, balancing the
    // setOpen(true) in ChatSheet. Other sheets just clear the value.
    val close = {
        if (open == CallSheet.CHAT) manager.conversation.setOpen(false)
        sheet = null
    }
    // Swiping or tapping outside the sheet calls close, so the chat's open flag is reset there
    // too.
    ModalBottomSheet(onDismissRequest = close) {
        when (open) {
            // Picking a reaction sends it and closes the sheet in one tap.
            CallSheet.REACTIONS -> ReactionsSheet { emoji -> manager.sendReactionAsync(emoji); sheet = null }
            // Chat sends run in this composition's coroutine scope, so they are cancelled if the
            // call content leaves composition.
            CallSheet.CHAT -> ChatSheet(manager, conversation) { text -> scope.launch { manager.sendChat(text) } }
            CallSheet.ASSISTANT -> AssistantSheet(manager)
            CallSheet.CONNECTORS -> ConnectorsSheet(manager)
            // Choosing an output applies it and closes the sheet.
            CallSheet.AUDIO -> AudioRouteSheet(state) { route -> manager.selectAudioRoute(route); sheet = null }
            CallSheet.DEBUG -> Column(Modifier.padding(16.dp)) {
                // Each debug entry is shown as a key on the left, filling the width, and its value
                // on the right.
                manager.debugInfo().forEach { (k, v) -> Row { Text(k, Modifier.weight(1f)); Text(v) } }
            }
        }
    }
}

/** "Connecting…", "Reconnecting…" or the call's running time. */
private fun callStatus(state: HuddleState, now: Long): String = when {
    // Order matters: connecting wins over reconnecting, and the running time is shown only once
    // neither applies. With connectedAtMillis 1000 and now 66000, the duration gets 65000 ms. With
    // no connect time, the status is an empty string.
    state.isConnecting -> "Connecting…"
    state.isReconnecting -> "Reconnecting…"
    state.connectedAtMillis != null -> callDuration(now - state.connectedAtMillis)
    else -> ""
}

/**
 * Draws the glyph as text inside an IconButton. The label is exposed only as the content
 * description, so screen readers announce the action rather than the emoji.
 */
@Composable
private fun ControlButton(glyph: String, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.semantics { contentDescription = label }) {
        Text(glyph, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun ReactionsSheet(onPick: (String) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each REACTIONS entry is destructured into its emoji and a label, and the label is used
        // only in the button's content description.
        items(HuddleConversation.REACTIONS) { (emoji, label) ->
            TextButton(onClick = { onPick(emoji) }, modifier = Modifier.semantics { contentDescription = "React $label" }) {
                Text(emoji, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

@Composable
private fun ChatSheet(manager: HuddleManager, chat: HuddleConversationState, onSend: (String) -> Unit) {
    // Draft text local to the sheet. It is lost when the sheet closes.
    var text by remember { mutableStateOf("") }
    // Opening the sheet marks the chat read and loads its history once.
    LaunchedEffect(Unit) {
        // The effect runs once each time the sheet enters composition. It marks the chat open and
        // loads history only if no messages are held yet, reading the messages captured at that
        // moment.
        manager.conversation.setOpen(true)
        if (chat.messages.isEmpty()) manager.conversation.loadHistory()
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // A fixed 320dp height keeps the list scrollable inside the bottom sheet and leaves room
        // for the input row.
        LazyColumn(Modifier.fillMaxWidth().height(320.dp)) {
            item(content = sharedNoticeLambda)
            // Load earlier appears only while olderPage is above 0. It launches in the manager's
            // scope, so the load continues after the sheet closes.
            if (chat.olderPage > 0) item {
                TextButton(onClick = { manager.scope.launch { manager.conversation.loadHistory(older = true) } }, content = loadEarlierLambda)
            }
            if (chat.isLoading) item(content = loadingIndicatorLambda)
            // Messages are keyed by id, so rows keep their identity as older pages are added.
            items(chat.messages, key = { it.id }) { m ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(m.senderName, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    Text(m.content, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        chat.error?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // Refresh clears the error and reloads the history's first page.
                TextButton(onClick = {
                    manager.conversation.clearError()
                    manager.scope.launch { manager.conversation.loadHistory() }
                }, content = refreshLambda)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = messageEveryoneLambda)
            // The field is cleared straight after the text is handed to onSend. Send stays
            // disabled while the text is blank or a send is running.
            TextButton(onClick = { onSend(text); text = "" }, enabled = text.isNotBlank() && !chat.isSending, content = sendLambda)
        }
    }
}

@Composable
private fun AssistantSheet(manager: HuddleManager) {
    // Assistant state is its own flow, shared with ConnectorsSheet.
    val assistant by manager.assistant.state.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        LazyColumn(Modifier.fillMaxWidth().height(320.dp)) {
            items(assistant.messages, key = { it.id }) { m ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(m.name, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    // Messages with empty content show only the sender name.
                    if (m.content.isNotEmpty()) Text(m.content, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // While the assistant works, a spinner is shown with the description of its latest
            // step, if any.
            if (assistant.isWorking) item {
                Column {
                    // The shared loading lambda is invoked with this item's scope, since it
                    // expects a LazyItemScope receiver.
                    loadingIndicatorLambda(this@item)
                    assistant.steps.lastOrNull()?.let { Text(it.description, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = askAboutLambda)
            // The question is copied before the field is cleared, so the launched send uses the
            // typed text, not the emptied state. It runs in the manager's scope and outlives the
            // sheet.
            TextButton(onClick = {
                val question = text
                text = ""
                manager.scope.launch { manager.assistant.send(question) }
            }, enabled = text.isNotBlank(), content = sendLambda)
        }
    }
}

@Composable
private fun ConnectorsSheet(manager: HuddleManager) {
    val assistant by manager.assistant.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Connectors", style = MaterialTheme.typography.titleMedium)
        if (assistant.connectorsLoading) CircularLoading()
        assistant.connectorError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Attached connectors come first, each with a Detach action keyed by slug. An empty name
        // falls back to the slug.
        assistant.attached.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${c.connectorIcon} ${c.connectorName.ifEmpty { c.connectorSlug }}", Modifier.weight(1f))
                TextButton(onClick = { manager.scope.launch { manager.assistant.detach(c.connectorSlug) } }, content = detachLambda)
            }
        }
        // Available connectors that are already attached are skipped, so each connector shows only
        // one action.
        assistant.available.filter { !it.alreadyAttached }.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${c.connectorIcon} ${c.connectorName.ifEmpty { c.connectorSlug }}", Modifier.weight(1f))
                TextButton(onClick = { manager.scope.launch { manager.assistant.attach(c.connectorSlug) } }, content = attachLambda)
            }
        }
    }
}

@Composable
private fun CircularLoading() {
    // A centered 24dp spinner in a full-width box, shown while the assistant's connectors load.
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        androidx.compose.material3.CircularProgressIndicator(Modifier.size(24.dp))
    }
}

@Composable
private fun AudioRouteSheet(state: HuddleState, onPick: (AudioRoute) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // The current route is left out of the choices. With a single route, the sheet shows only
        // the "No other outputs" text.
        val others = state.audioRoutes.filter { it != state.audioRoute }
        Text("Playing through ${audioRouteLabel(state.audioRoute)}", style = MaterialTheme.typography.titleSmall)
        if (others.isEmpty()) HuddleComposables.NoOtherOutputsText()
        others.forEach { route -> TextButton(onClick = { onPick(route) }) { Text(audioRouteLabel(route)) } }
    }
}

/**
 * The participants: a gallery grid, one focused participant over a strip of the others, or (when
 * someone shares a screen) the shared screen over the strip, which can be expanded to zoom and pan.
 */
@Composable
private fun HuddleStage(state: HuddleState, manager: HuddleManager, onLeave: () -> Unit) {
    val participants = state.participants
    // Held as MutableState objects, not delegated values, so the Focus callbacks can write to them
    // directly. Plain remember keeps them only while the stage stays in composition.
    val focusId = remember { mutableStateOf<String?>(null) }
    val mode = remember { mutableStateOf(HuddleLayoutState.Mode.AUTOMATIC) }
    var expanded by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from the chosen mode and focus id. The mode actually
    // displayed then depends on whether anyone is sharing a screen.
    val layout = HuddleLayoutState(mode.value, focusId.value)
    val screens = HuddleLayoutState.screens(participants)
    val shown = layout.displayedMode(screens.isNotEmpty())

    // With no remote participants and no connection in progress, the alone view replaces the
    // stage. It shows the first participant's tile, if any, and returns before the mode row is
    // drawn.
    if (participants.none { !it.isLocal } && !state.isConnecting) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            participants.firstOrNull()?.let { ParticipantTile(it, manager, Modifier.size(160.dp)) }
            HuddleComposables.aloneMessage()
            TextButton(onClick = onLeave, content = HuddleComposables.leaveCallLabel)
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 8.dp)) {
            // One button per mode offered for the current sharing state. The mode actually
            // displayed is bold, which can differ from the mode last chosen.
            layout.modes(screens.isNotEmpty()).forEach { m ->
                TextButton(onClick = { mode.value = m }) {
                    Text(m.label, fontWeight = if (m == shown) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        when (shown) {
            HuddleLayoutState.Mode.GALLERY -> Gallery(participants, manager, FocusFromGallery(focusId, mode))
            HuddleLayoutState.Mode.FOCUS -> {
                // focusedParticipant picks an id from the current participants. If it matches
                // nobody, the focus box stays empty.
                val id = layout.focusedParticipant(participants.map { it.id })
                val focused = participants.firstOrNull { it.id == id }
                Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp)) {
                    focused?.let { ParticipantTile(it, manager, Modifier.fillMaxSize()) }
                }
                // The strip under the focused tile leaves out the focused participant. Tapping
                // another one refocuses through the callback.
                ParticipantStrip(participants.filter { it.id != id }, manager, FocusFromFocusStrip(focusId, mode))
            }
            HuddleLayoutState.Mode.AUTOMATIC -> {
                // Picks which sharer's screen to show. When the sharer has no screen track yet, a
                // text placeholder stands in.
                val screenId = layout.focusedScreen(screens.map { it.id })
                val sharer = screens.firstOrNull { it.id == screenId }
                Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp)) {
                    val track = sharer?.screen
                    if (track != null) VideoTrackView(track, manager, Modifier.fillMaxSize(), isScreen = true, mirror = false)
                    else Text("${sharer?.name.orEmpty()} is sharing their screen", Modifier.align(Alignment.Center))
                    TextButton(onClick = { expanded = true }, modifier = Modifier.align(Alignment.TopEnd), content = HuddleComposables.expandLabel)
                }
                // In this view the strip lists all participants, and a tap leaves the screen view
                // for focus mode.
                ParticipantStrip(participants, manager, FocusFromScreenShareStrip(focusId, mode))
                // The expanded dialog shows only while expanded is set and a sharer exists. Done
                // resets the flag.
                if (expanded && sharer != null) ExpandedScreen(sharer, manager) { expanded = false }
            }
        }
    }
}

/** Switches the stage to focus on participant [id]. */
internal fun focus(focusId: MutableState<String?>, mode: MutableState<HuddleLayoutState.Mode>, id: String) {
    // Setting the id together with FOCUS mode makes the next recomposition display exactly that
    // participant.
    focusId.value = id
    mode.value = HuddleLayoutState.Mode.FOCUS
}

@Composable
private fun Gallery(participants: List<CallParticipant>, manager: HuddleManager, onFocus: (String) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The column count depends on the participant count and on whether the stage is wider than
        // 600dp.
        val columns = HuddleLayoutState.columns(participants.size, maxWidth > 600.dp)
        // Ceiling division gives the number of rows: 5 participants in 2 columns makes (5 + 1) / 2
        // = 3 rows.
        val rows = (participants.size + columns - 1) / columns
        // Divides the height evenly among the rows and subtracts 8dp for spacing, with a 120dp
        // minimum. A 600dp stage with 3 rows gives 192dp cells. With zero participants there are
        // no rows, and 120dp is used without dividing.
        val height: Dp = if (rows > 0) (maxHeight / rows - 8.dp).coerceAtLeast(120.dp) else 120.dp
        val cell = GalleryCell(participants, manager, height, onFocus)
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Items are addressed by index. Keys are participant ids, every cell spans one column,
            // and all cells share the null content type.
            items(
                count = participants.size,
                key = GalleryKeyAt({ it.id }, participants),
                span = { GallerySpanAt({ _, _ -> GridItemSpan(1) }, participants)(this, it) },
                contentType = GalleryContentTypeAt(GalleryNoContentType, participants),
            ) { cell(this, it) }
        }
    }
}

@Composable
private fun ParticipantStrip(participants: List<CallParticipant>, manager: HuddleManager, onFocus: (String) -> Unit) {
    // Built once per composition from the same list whose size is given as the item count, so
    // index lookups stay in range.
    val tile = StripTile(participants, manager, onFocus)
    LazyRow(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            count = participants.size,
            key = StripKeyAt({ it.id }, participants),
            contentType = StripContentTypeAt(StripNoContentType, participants),
        ) { tile(this, it) }
    }
}

/** A shared screen over the whole stage, with pinch zoom, pan and double-tap to fit. */
@Composable
private fun ExpandedScreen(sharer: CallParticipant, manager: HuddleManager, onDone: () -> Unit) {
    // Zoom and pan start fresh each time the dialog opens, since they are remembered inside it.
    val zoom = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone, content = HuddleComposables.expandedDoneLabel) },
        text = {
            Box(
                Modifier.fillMaxWidth().height(400.dp).clip(RoundedCornerShape(8.dp))
                    .pointerInput(Unit, ResetZoomOnDoubleTap(zoom, offsetX, offsetY))
                    .pointerInput(Unit) {
                        // Zoom multiplies by each gesture's factor and is clamped to 1–5, so 4 ×
                        // 1.5 = 6 becomes 5. Pan adds the raw pixel offsets without any limit.
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 5f)
                            offsetX.floatValue += pan.x
                            offsetY.floatValue += pan.y
                        }
                    }
                    .graphicsLayer(
                        scaleX = zoom.floatValue, scaleY = zoom.floatValue,
                        translationX = offsetX.floatValue, translationY = offsetY.floatValue,
                    ),
            ) {
                // The video is scaled and shifted by the graphics layer above at draw time, so
                // zooming does not relayout the renderer.
                sharer.screen?.let { VideoTrackView(it, manager, Modifier.fillMaxSize(), isScreen = true, mirror = false) }
            }
        },
    )
}

/** One participant: camera video when there is a track, else initials; name, mic state and speaking ring. */
@Composable
fun ParticipantTile(
    participant: CallParticipant,
    manager: HuddleManager,
    modifier: Modifier = Modifier,
    focusable: Boolean = false,
) {
    // The local participant's name gets " (you)", both on the tile and in its spoken description.
    val name = if (participant.isLocal) "${participant.name} (you)" else participant.name
    // Order of modifiers: clip and background first, then a 2dp border while speaking, then
    // optional focusability. Merged semantics make the whole tile read as one item with name and
    // status.
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .then(if (participant.isSpeaking) Modifier.border(2.dp, NzeroColors.ok, RoundedCornerShape(12.dp)) else Modifier)
            .then(if (focusable) Modifier.focusable() else Modifier)
            .semantics(mergeDescendants = true) { contentDescription = "$name, ${participantStatus(participant)}" },
    ) {
        // With a camera track, the tile shows video, mirrored only for the local participant.
        // Without one, it shows the initials in a 56dp circle.
        val track = participant.camera
        if (track != null) {
            VideoTrackView(track, manager, Modifier.fillMaxSize(), isScreen = false, mirror = participant.isLocal)
        } else {
            Box(
                Modifier.align(Alignment.Center).size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(participantInitials(participant.name), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(Modifier.align(Alignment.BottomStart).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (participant.micEnabled) "🎙" else "🔇", style = MaterialTheme.typography.labelSmall)
            Text(name, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.labelMedium, maxLines = 1)
            // A warning glyph follows the name when the participant's connection is poor.
            if (participant.poorConnection) Text(" ⚠", color = NzeroColors.warn, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Renders [track] into a LiveKit texture renderer the room has prepared. */
@Composable
fun VideoTrackView(
    track: VideoTrack,
    manager: HuddleManager,
    modifier: Modifier = Modifier,
    isScreen: Boolean,
    mirror: Boolean,
) {
    // The factory runs once per view. It creates the renderer, has the manager initialise it, and
    // chooses aspect-fit for screens, so the whole screen stays visible, or aspect-fill for
    // cameras, which crops to fill the tile. On release, the renderer is detached from its track
    // and released.
    AndroidView(
        factory = { ctx ->
            TextureViewRenderer(ctx).also { view ->
                manager.initRenderer(view)
                // Camera video crops to fill the tile, while a shared screen is fitted whole
                // inside it.
                view.setScalingType(if (isScreen) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            }
        },
        update = { view ->
            view.setMirror(mirror)
            if (view.tag !== track) {
                (view.tag as? VideoTrack)?.removeRenderer(view)
                // The view's tag holds the track it is attached to, compared by reference. A
                // different track detaches the renderer from the old one before attaching, so each
                // view renders at most one track and a recomposition does not add it twice.
                track.addRenderer(view)
                view.tag = track
            }
        },
        onRelease = { view ->
            (view.tag as? VideoTrack)?.removeRenderer(view)
            view.release()
        },
        modifier = modifier,
    )
}
