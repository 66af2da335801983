package com.fenraro.app.feature.huddle

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.util.Consumer
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.ui.theme.NzeroColors

/**
 * Colour is read from the theme at composition, so it follows theme changes.
 */
internal val leaveTextLambda: @Composable RowScope.() -> Unit = {
    Text("Leave", color = MaterialTheme.colorScheme.error)
}

internal val closeTextLambda: @Composable RowScope.() -> Unit = {
    Text("✕")
}

internal val joinButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Join")
}

internal val closeIconTextLambda: @Composable RowScope.() -> Unit = {
    Text("✕")
}

/**
 * Hosts the huddle UI around the app content: the mini bar, the incoming-call and call-ended
 * banners, the full call screen and the picture-in-picture tile, all driven by the
 * [HuddleManager] state.
 */
@Composable
fun HuddleHost(
    container: AppContainer,
    workspaceId: String,
    content: @Composable () -> Unit,
) {
    val manager = container.huddles
    val state by manager.state.collectAsStateWithLifecycle()

    // Load the workspace's active huddles whenever the workspace changes.
    LaunchedEffect(workspaceId) { manager.fetchActiveHuddles(workspaceId) }

    // A huddle prompt from a notification becomes a join prompt. For a DM the call target is
    // resolved from the DM and the signed-in user; otherwise it's labelled by the channel.
    val prompt by container.navigator.huddlePrompt.collectAsStateWithLifecycle()
    LaunchedEffect(prompt) {
        val d = prompt ?: return@LaunchedEffect
        // Clearing the prompt first makes the flow emit null, so this effect restarts and returns
        // at once; without it the same prompt could be acted on again.
        container.navigator.dismissHuddlePrompt()
        // Null when no one is signed in; the DM target is then resolved without a current user id.
        val me = (container.authRepository.state.value as? SessionState.LoggedIn)?.user?.id
        // Non-DM prompts, or DMs for which dmCallTarget returns null, fall back to a
        // channel-labelled, non-direct target.
        val callTarget = d.dm?.let { dmCallTarget(it, me) }
            ?: LocalCallTarget(CallLabels.forChannel(d.channel.name), false)
        manager.promptFromNotification(d.channel.id, callTarget, d.workspace.id)
    }

    // Permission step for a pending join.
    JoinPermissionGate(manager, state.pendingJoin)
    OpenCallFromNotification(manager)

    // Bind the picture-in-picture controller, if one is provided.
    val pip = LocalHuddlePip.current
    LaunchedEffect(pip) { pip?.bind() }
    // Without a PiP controller the host acts as if never in picture-in-picture.
    val inPip = pip?.inPip?.collectAsStateWithLifecycle()?.value ?: false

    // Only show the mini bar when the call screen is folded away.
    val showBar = state.channelId != null && !state.showCallScreen
    // activeHuddles.keys is a Set, so adding the current channel gives a Set and a channel already
    // listed is not duplicated. A current call is included even if the active list hasn't caught
    // up yet.
    val others = remember(state.activeHuddles, state.channelId) {
        state.activeHuddles.keys + listOfNotNull(state.channelId)
    }
    val incoming = state.incomingCall
    val ended = state.callEndedNotice
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // In PiP the chrome is hidden from the accessibility tree.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (inPip) Modifier.clearAndSetSemantics { } else Modifier),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The bar applies statusBarsPadding itself, which is why the content below consumes
            // that inset only while the bar shows.
            if (showBar) HuddleBar(state, manager)
            // While the mini bar is shown it already pads for the status bar, so the content
            // consumes that inset instead of padding for it again.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .then(if (showBar) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // Provide the channels with an active huddle (including the current call) to the content.
                CompositionLocalProvider(LocalActiveHuddles provides others) { content() }
            }
        }

        // Incoming-call and call-ended banners, hidden in picture-in-picture.
        if (!inPip) Box(
            Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = if (showBar) 64.dp else 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The banner Box sits 64.dp below the status bar when the mini bar is shown so it
            // clears the bar, and 8.dp otherwise. Only one banner shows at a time; an incoming
            // call takes priority over the call-ended note.
            if (incoming != null) IncomingCallBanner(
                incoming,
                {
                    // Dismissing first hides the banner before the join goes through the
                    // permission gate via requestJoin.
                    manager.dismissIncomingCall()
                    manager.requestJoin(incoming.channelId, incoming.channelLabel, incoming.isDirect, incoming.withVideo, incoming.workspaceId)
                },
                manager::dismissIncomingCall,
            )
            else if (ended != null) CallEndedToast(ended, manager::dismissCallEnded)
        }

        // Call content: the picture-in-picture tile, the full call screen, or nothing while
        // folded to the mini bar.
        when {
            // PiP is checked first, so the full call screen is never drawn inside the PiP tile,
            // even when showCallScreen is true.
            pip != null && inPip && state.channelId != null -> {
                val subject by pip.subject.collectAsStateWithLifecycle()
                HuddlePipContent(state, subject, manager, Modifier.fillMaxSize())
            }
            state.channelId != null && state.showCallScreen -> HuddleScreen(state, manager)
        }
    }
}

/**
 * Requests the runtime permissions for a pending join, then joins or cancels as decided by
 * [JoinPermissionFlow]. The effect is keyed on the request's id.
 */
@Composable
private fun JoinPermissionGate(manager: HuddleManager, request: JoinRequest?) {
    val context = LocalContext.current
    // The request id already asked for; saved across recreation so each request is asked once.
    val askedFor = rememberSaveable { mutableStateOf<String?>(null) }

    // The result callback clears askedFor so a later request, or a retry of this one, can be asked
    // again. It reads the pending join from the manager rather than capturing `request`, because
    // the result can arrive after recomposition or Activity recreation.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        askedFor.value = null
        // The result is for the still-pending request; thread it through the pure rule.
        val pending = manager.state.value.pendingJoin ?: return@rememberLauncherForActivityResult
        // Both permissions are checked again here because the result map covers only the
        // permissions that were asked for, not ones granted earlier.
        JoinPermissionGateRun(manager, JoinPermissionFlow.onResult(
            pending,
            granted,
            hasPermission(context, Manifest.permission.RECORD_AUDIO),
            hasPermission(context, Manifest.permission.CAMERA),
        ), pending)
    }

    // Keyed on the id, not the whole request, so state changes to the same request don't re-run
    // the ask. A null request ends the effect with nothing to do.
    LaunchedEffect(request?.id) {
        val pending = request ?: return@LaunchedEffect
        // Only permissions not yet granted are passed on. An empty list lets onPending decide to
        // join without asking.
        val needed = joinPermissions(pending.withVideo).filter { !hasPermission(context, it) }
        // askedFor lets onPending tell whether this id was already asked for, for example after
        // recreation while the dialog was up, so the dialog isn't launched twice.
        val step = JoinPermissionFlow.onPending(pending, askedFor.value, needed)
        when (step) {
            is JoinPermissionFlow.Next.Ask -> {
                // Record the ask so a re-run doesn't ask for this id again.
                askedFor.value = pending.id
                // The id is recorded before launching so a re-run during the dialog sees the ask
                // as already made.
                launcher.launch(step.permissions.toTypedArray())
            }
            else -> JoinPermissionGateRun(manager, step, pending)
        }
    }
}

/** Runs the decided join/cancel step. */
private fun JoinPermissionGateRun(manager: HuddleManager, next: JoinPermissionFlow.Next, request: JoinRequest) {
    // Any other step, including Ask arriving here, does nothing.
    when (next) {
        is JoinPermissionFlow.Next.Join -> manager.join(request.channelId, request.channelLabel, request.isDirect, next.withVideo, request.workspaceId)
        is JoinPermissionFlow.Next.Cancel -> manager.cancelPendingJoin(next.notice)
        else -> Unit
    }
}

/**
 * The runtime permissions a join needs, in request order: the mic, the camera when [withVideo],
 * and `BLUETOOTH_CONNECT` on API 31+. [sdk] defaults to the device's SDK level.
 */
fun joinPermissions(withVideo: Boolean, sdk: Int = Build.VERSION.SDK_INT): List<String> = buildList {
    add(Manifest.permission.RECORD_AUDIO)
    if (withVideo) add(Manifest.permission.CAMERA)
    // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S); below that it is not
    // requested. For example, a video join on API 33 asks for mic, camera and Bluetooth, while an
    // audio join on API 30 asks for the mic only.
    if (sdk >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
}

/**
 * Opens the full call screen when the Activity's intent carries the open-call action, both for
 * the current intent and for new intents delivered while the Activity is live.
 */
@Composable
private fun OpenCallFromNotification(manager: HuddleManager) {
    // Without a ComponentActivity there is no intent to read.
    val activity = LocalActivity.current as? ComponentActivity ?: return

    DisposableEffect(activity) {
        // The launching intent is handled at once. Later intents reach a live Activity only
        // through the new-intent listener, so both paths are needed.
        handleOpenCallIntent(manager, activity.intent)
        val listener = Consumer<Intent> { handleOpenCallIntent(manager, it) }
        activity.addOnNewIntentListener(listener)
        RemoveNewIntentListener(activity, listener)
    }
}

/** Shows the call screen if [intent] is an open-call intent, clearing the action so it isn't
 *  handled again. */
private fun handleOpenCallIntent(manager: HuddleManager, intent: Intent?) {
    // A null intent or any other action is ignored.
    if (intent?.action != "com.fenraro.app.huddle.OPEN_CALL") return
    manager.showCallScreen()
    // The action is cleared on the Intent object, so re-running this effect, for example on
    // recomposition with a new activity key, doesn't reopen the call screen from the same intent.
    intent.action = null
}

/**
 * The mini bar shown while in a call with the call screen folded away. Tapping it returns to the
 * call screen; it shows the connection status, a mic toggle once connected, and Leave.
 */
@Composable
private fun HuddleBar(state: HuddleState, manager: HuddleManager) {
    val channel = state.channelLabel.orEmpty()
    // The warning colour covers both reconnecting and failed states. It tints the dot and the
    // status text alike.
    val dotColor = if (state.isReconnecting || state.connectionError != null) NzeroColors.warn else NzeroColors.ok
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable(onClickLabel = "Return to huddle, $channel") { manager.showCallScreen() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
                Column(Modifier.padding(start = 10.dp), horizontalAlignment = Alignment.Start) {
                    // An error takes precedence over reconnecting, which takes precedence over
                    // connecting, matching the dot colour logic above.
                    val status = when {
                        state.connectionError != null -> "Call failed — tap for details"
                        state.isReconnecting -> "Reconnecting…"
                        state.isConnecting -> "Connecting…"
                        else -> "Return to huddle"
                    }
                    Text(status, color = dotColor, style = MaterialTheme.typography.labelLarge)
                    Text(channel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
            }
            // The mic toggle is shown only once connected. While connecting or after an error,
            // only Leave is offered.
            if (state.isConnected) {
                TextButton(
                    onClick = ToggleBarMicrophone(manager),
                    // The semantics description is the accessible label, not the glyph name.
                    modifier = Modifier.semantics {
                        contentDescription = if (state.micEnabled) "Mute microphone" else "Unmute microphone"
                    },
                ) { Text(if (state.micEnabled) "🎙" else "🔇") }
            }
            TextButton(onClick = LeaveFromBar(manager)) { Text("Leave") }
        }
    }
}

/** Banner for an incoming call: who's calling, in which call mode, and Decline / Join. */
@Composable
private fun IncomingCallBanner(info: ActiveHuddleInfo, onJoin: () -> Unit, onDecline: () -> Unit) {
    // A tactile cue that a call is ringing.
    val haptics = LocalHapticFeedback.current
    // Keyed on info, so the haptic fires once per distinct incoming call, not on every
    // recomposition.
    LaunchedEffect(info) { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 6.dp,
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (info.withVideo) "📹" else "📞", modifier = Modifier.padding(end = 12.dp))
            // Title, subtitle and the verification note read as one accessibility node.
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}, horizontalAlignment = Alignment.Start) {
                Text(IncomingCallText.title(info), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(
                    IncomingCallText.subtitle(info),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An unverified call still shows the Join button; this note is the only
                // difference.
                if (!info.verified) {
                    // The caller's details couldn't be verified.
                    Text("Couldn't confirm caller details", style = MaterialTheme.typography.labelSmall, color = NzeroColors.faint)
                }
            }
            TextButton(onClick = onDecline, modifier = Modifier.semantics { contentDescription = "Decline" }) { Text("Decline") }
            Button(
                onClick = onJoin,
                modifier = Modifier.semantics {
                    contentDescription = if (info.withVideo) "Join video call" else "Join huddle"
                },
                colors = ButtonDefaults.buttonColors(containerColor = NzeroColors.ok, contentColor = MaterialTheme.colorScheme.surface),
            ) { Text("Join") }
        }
    }
}

/** Dismissable note shown when a call ends. */
@Composable
private fun CallEndedToast(text: String, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 6.dp,
    ) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss, modifier = Modifier.semantics { contentDescription = "Dismiss" }) { Text("Dismiss") }
        }
    }
}

/** Whether the app holds [permission]. */
private fun hasPermission(context: android.content.Context, permission: String): Boolean =
    androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
