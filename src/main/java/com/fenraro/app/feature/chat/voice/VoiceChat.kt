/*
 * Draws a full-screen voice conversation with an agent on top of the current screen, and builds
 * the controller that drives it. VoiceChatOverlay reads the controller's state flow and draws the
 * phase, status, heard text, error and hands-free switch from it. Taps go back to the controller
 * through ToggleTalk and SetHandsFree. The overlay activates the controller once the microphone
 * permission is held, either at once or after the system prompt, and leaves teardown to
 * DeactivateOnDispose. rememberVoiceChat builds the controller from the application context and a
 * coroutine scope tied to the composition.
 */
package com.fenraro.app.feature.chat.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.chat.ChatViewModel

/** Talk-to-agent overlay: a full-screen voice loop hosted in a Dialog so it
 *  draws on top of the current screen. Asks for the microphone permission on
 *  entry and closes if it is denied. */
@Composable
fun VoiceChatOverlay(
    controller: VoiceChatController,
    agentName: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the overlay.
    val state by controller.state.collectAsStateWithLifecycle()

    // A denied prompt calls onClose, so the overlay closes without the voice loop ever being
    // activated.
    val askMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) controller.activate() else onClose() }

    // Keyed on Unit, this runs once each time the overlay enters composition, not on
    // recomposition. If the permission is already granted, activate is called directly and no
    // prompt appears.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) controller.activate() else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Keyed on the controller, so the result from DeactivateOnDispose is disposed when the overlay
    // leaves composition or when a different controller instance is passed in.
    DisposableEffect(controller) { DeactivateOnDispose(controller) }

    // A back press or outside tap calls onClose. Turning off usePlatformDefaultWidth lets the
    // Surface fill the whole window width instead of the narrower platform dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header: agent name + close.
                Row(
                    modifier = Modifier.padding(top = 24.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name all leftover row width, which pushes the Close
                    // button to the far end.
                    Text(
                        agentName,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onClose) { Text("Close") }
                }

                // Center: status + the big talk/stop button + transcript.
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A non-null status overrides the phase label. When status is null, the label
                    // of the current phase is shown.
                    Text(
                        text = state.status ?: state.phase.label,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The circle uses primary only while listening and secondaryContainer
                    // otherwise. Its click handler is remembered per controller, so the same
                    // lambda is reused across recompositions.
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .background(
                                if (state.phase == VoicePhase.LISTENING)
                                    MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.secondaryContainer,
                                CircleShape,
                            )
                            .clickable(onClickLabel = "Talk", onClick = remember(controller) { ToggleTalk(controller) }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The glyph follows the phase: a stop square while listening, a pause sign
                        // while speaking, and the microphone for every other phase.
                        Text(
                            when (state.phase) {
                                VoicePhase.LISTENING -> "■"
                                VoicePhase.SPEAKING -> "❚❚"
                                else -> "🎙"
                            },
                            style = MaterialTheme.typography.displaySmall,
                            color = if (state.phase == VoicePhase.LISTENING)
                                MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                    // Empty or whitespace-only transcripts are hidden rather than shown as empty
                    // quotes.
                    if (state.heard.isNotBlank()) {
                        Text(
                            "“${state.heard}”",
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The error text appears only while the state carries a non-null error.
                    state.error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Footer: hands-free toggle.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Hands-free")
                    // The switch is driven only by state.handsFree, so it visibly flips only after
                    // the controller's state reflects the change sent through SetHandsFree.
                    Switch(
                        checked = state.handsFree,
                        onCheckedChange = remember(controller) { SetHandsFree(controller) },
                    )
                }
            }
        }
    }
}

/** Remembers a [VoiceChatController], recreated when the chat or workspace changes. */
@Composable
fun rememberVoiceChat(
    chat: ChatViewModel,
    tts: TtsClient,
    workspaceId: String,
): VoiceChatController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only chat and workspaceId are keys: a new tts client or context keeps the old controller.
    // The application context keeps the controller from holding the Activity. The scope is
    // cancelled when this call leaves composition.
    return remember(chat, workspaceId) {
        VoiceChatController(context.applicationContext, scope, chat, tts, workspaceId)
    }
}
