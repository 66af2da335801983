package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.app.AppContainer
import com.fenraro.app.ui.theme.NzeroColors

/**
 * Top-level so one lambda instance is shared by every caller; the RowScope receiver lets it fill a
 * button content slot.
 */
internal val cancelTextLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Channel ids of the conversations that currently have a huddle going on.
 * Empty unless a caller provides the set.
 */
val LocalActiveHuddles = compositionLocalOf<Set<String>> { emptySet() }

/** Small "on a call" marker, shown only while [channelId] is in [LocalActiveHuddles]. */
@Composable
fun LiveHuddleMarker(channelId: String) {
    // With no provider the set is empty, so the marker never shows.
    if (LocalActiveHuddles.current.contains(channelId)) {
        Text(
            "📞",
            color = NzeroColors.ok,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.semantics { contentDescription = "Huddle in progress" },
        )
    }
}

/**
 * The place-a-call button for a conversation.
 *
 * If the huddle open right now belongs to this conversation, tapping brings its
 * call screen back. Otherwise tapping opens a confirm dialog that offers to start
 * (or, when a huddle is live here, join) with audio or video.
 */
@Composable
fun HuddleCallButton(
    container: AppContainer,
    conversationId: String,
    conversationTitle: String,
    isDM: Boolean,
    workspaceId: String?,
) {
    val huddles = container.huddles
    val state by huddles.state.collectAsStateWithLifecycle()
    // Saved across configuration changes, so the dialog survives rotation; it reads current state
    // when shown rather than a snapshot from the tap.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // Whether this conversation has a live huddle, which may not be the one this user is in;
    // drives the labels, colour and dialog wording.
    val liveHere = state.hasActiveHuddle(conversationId)

    // Closes the dialog before starting, so both audio and video buttons leave it dismissed
    // whatever start does.
    fun join(video: Boolean) {
        showDialog = false
        HuddleLauncher.start(container, conversationId, conversationTitle, isDM, video = video, workspaceId = workspaceId)
    }

    IconButton(
        onClick = {
            when {
                // Already in this conversation's huddle: bring the call back
                // rather than asking to start another one.
                state.channelId == conversationId -> huddles.showCallScreen()
                else -> showDialog = true
            }
        },
        modifier = Modifier.semantics {
            // Read by accessibility services since the button shows only an emoji.
            contentDescription = if (liveHere) "Join the huddle" else "Start a huddle"
        },
    ) {
        Text(
            "📞",
            color = if (liveHere) NzeroColors.ok else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    // The dialog reads state when it renders, so if a huddle starts or ends while it is open the
    // title and note update.
    if (showDialog) {
        // The question depends on whether a huddle is live here; the note below it
        // warns when another huddle is open, or explains the call when nothing is.
        val title = CallLabels.startPrompt(conversationTitle, isDM, liveHere)
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(title) },
            text = {
                if (state.channelId != null) {
                    // Only reached when state.channelId differs from channelId, since a matching
                    // tap reopens the call screen instead of showing this dialog.
                    Text("This ends the huddle you're in now.")
                } else if (!liveHere) {
                    // Shown only when no huddle is open and none is live here; joining a live
                    // huddle shows no note.
                    Text("Everyone in the conversation will be called. Your microphone will be on.")
                }
            },
            confirmButton = {
                Column {
                    TextButton(onClick = { join(video = false) }) {
                        Text(if (liveHere) "Join with audio" else "Start audio huddle")
                    }
                    TextButton(onClick = { join(video = true) }) {
                        Text(if (liveHere) "Join with video" else "Start video call")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel") }
            },
        )
    }
}
