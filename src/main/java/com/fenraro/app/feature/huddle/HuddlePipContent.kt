/*
 * Renders the picture-in-picture view of a huddle. It shows the chosen subject's video track, or a
 * placeholder with initials and a name when there is no track. A reconnecting banner is laid over
 * the top. The whole view is exposed to accessibility as a single node, described by the text that
 * pipDescription builds from the same state and subject. HuddlePipContent is the entry point, and
 * PipPlaceholder and pipDescription are helpers it calls.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fenraro.app.ui.theme.NzeroTheme

/**
 * The picture-in-picture surface for a huddle.
 *
 * It shows one subject at a time (the shared screen or the participant's camera, else a labelled
 * avatar) and carries a merged content description of what it shows, built by [pipDescription].
 * While the call is reconnecting a banner is shown along the top.
 */
@Composable
fun HuddlePipContent(
    state: HuddleState,
    subject: PipSubject?,
    manager: HuddleManager,
    modifier: Modifier = Modifier,
) {
    // The dark colour scheme is forced here whatever the system setting, so the PiP colours do not
    // follow the app theme.
    NzeroTheme(darkTheme = true) {
        Surface(
            modifier = modifier,
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
        ) {
            // mergeDescendants folds the children's semantics into this Box, so accessibility
            // services focus the whole PiP once and read the description from pipDescription.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics(mergeDescendants = true) { contentDescription = pipDescription(state, subject) },
                contentAlignment = Alignment.TopStart,
            ) {
                val participant = subject?.participant
                // Comparing with true turns a null subject into false, so the camera branch is
                // taken by default.
                val showScreen = subject?.showScreen == true
                // There is no cross-fallback between tracks. If showScreen is true but screen is
                // null, track is null and the placeholder shows, even when a camera track exists.
                val track = if (showScreen) participant?.screen else participant?.camera
                if (participant != null && track != null) {
                    // The last argument is true only for the local participant's camera, never for
                    // a screen share or a remote participant.
                    VideoTrackView(
                        track,
                        manager,
                        Modifier.fillMaxSize(),
                        showScreen,
                        participant.isLocal && !showScreen,
                    )
                } else {
                    // Without a subject the placeholder uses the channel label, and orEmpty gives
                    // an empty name when that label is null.
                    PipPlaceholder(
                        name = participant?.name ?: state.channelLabel.orEmpty(),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }

                // The banner is declared after the video or placeholder, so the Box draws it on
                // top of them, aligned to the top edge.
                if (state.isReconnecting) {
                    Text(
                        text = "Reconnecting…",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.5f))
                            .padding(4.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun PipPlaceholder(name: String, modifier: Modifier) {
    androidx.compose.foundation.layout.Column(
        modifier = modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 48 dp circle holds the initials that participantInitials derives from the name.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = participantInitials(name),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Long names are kept to one line and cut with an ellipsis.
        Text(
            text = name,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Describes what the PiP shows for accessibility, e.g. "You, camera off" or "<name>, speaking". */
fun pipDescription(state: HuddleState, subject: PipSubject?): String {
    // trim drops the trailing space when the label is null or empty, leaving "Huddle in".
    if (subject == null) return "Huddle in ${state.channelLabel.orEmpty()}".trim()
    val who = if (subject.participant.isLocal) "You" else subject.participant.name
    // Screen sharing is checked before camera state, so a sharer is never described as speaking.
    // For example, a remote participant with the camera on who is speaking gives "<name>,
    // speaking", and the same participant silent gives just "<name>".
    return when {
        subject.showScreen -> "$who is sharing their screen"
        subject.participant.hasCamera -> "$who" + if (subject.participant.isSpeaking) ", speaking" else ""
        else -> "$who, camera off"
    }
}
