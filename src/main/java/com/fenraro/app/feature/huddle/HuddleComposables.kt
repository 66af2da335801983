/*
 * Keeps the fixed slot contents of the huddle call and meetings screens as composable lambdas in
 * one object. Each lambda is created once, so the same instance is passed as a button's or item's
 * content on every recomposition. Receiver types match their slots: RowScope for button content,
 * LazyItemScope for lazy-list items, and no receiver for text, title and menu-item slots. None of
 * them holds state; they read only text constants and the current MaterialTheme.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.fenraro.app.R

/** Shared slot-content lambdas used by the huddle screen. */
object HuddleComposables {
    /**
     * Icon-only content, so the content description is what screen readers announce for the
     * picture-in-picture button.
     */
    internal val PipIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_pip_enter), contentDescription = "Picture-in-picture") }
    internal val MinimizeText: @Composable RowScope.() -> Unit = { Text("⌄ Minimize") }
    /**
     * Shown under the call header while the room reconnects: a small 16dp spinner with a 2dp
     * stroke, followed by the text.
     */
    internal val ReconnectingRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text("Reconnecting…", Modifier.padding(start = 8.dp))
        }
    }
    internal val DismissButtonText: @Composable RowScope.() -> Unit = { Text("Dismiss") }
    internal val ReactText: @Composable RowScope.() -> Unit = { Text("🙂 React") }
    /**
     * Drawn in the theme's error color so that stopping a share stands out from the other
     * controls.
     */
    internal val StopSharingText: @Composable RowScope.() -> Unit =
        { Text("Stop sharing", color = MaterialTheme.colorScheme.error) }
    internal val NoOtherOutputsText: @Composable () -> Unit = { Text("No other outputs") }
    internal val FlipCameraText: @Composable () -> Unit = { Text("Flip camera") }
    internal val HuddleAiText: @Composable () -> Unit = { Text("Huddle AI") }
    internal val ConnectorsText: @Composable () -> Unit = { Text("Connectors") }
    internal val DebugInfoText: @Composable () -> Unit = { Text("Debug info") }
    internal val LeaveText: @Composable RowScope.() -> Unit = { Text("Leave") }
    internal val CancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val DismissOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("Dismiss") }
    internal val TryAgainText: @Composable RowScope.() -> Unit = { Text("Try again") }

    // Shared composable content used by the huddle stage.
    // Shown when the caller is alone in the huddle; 16.dp padding keeps the message off the stage
    // edges.
    internal val aloneMessage: @Composable () -> Unit = @Composable {
        Text(
"You're the first here. Others can join from the conversation.",
modifier = Modifier.padding(16.dp),
style = MaterialTheme.typography.bodyMedium,
)
    }
    /**
     * Opens the expanded, zoomable view of a shared screen.
     */
    internal val expandLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("⤢ Expand")
    }
    internal val expandedDoneLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Done")
    }
    /**
     * Used both by the control row's Leave button and by the alone view on the stage, in the error
     * color.
     */
    internal val leaveCallLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
"Leave",
color = MaterialTheme.colorScheme.error,
)
    }

    // Stateless composable content shared by the meetings screen.
    internal val meetingsTitle: @Composable () -> Unit = { Text("Meetings") }

    internal val meetingsDoneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val searchMeetingsPlaceholder: @Composable () -> Unit = { Text("Search meetings") }

    /**
     * LazyItemScope receivers let these headers be passed straight to item(content = ...) in the
     * meetings list.
     */
    internal val liveNowHeader: @Composable LazyItemScope.() -> Unit = { MeetingsSectionTitle("Live now") }

    internal val pastHeader: @Composable LazyItemScope.() -> Unit = { MeetingsSectionTitle("Past") }

    internal val meetingsRetryLabel: @Composable RowScope.() -> Unit = { Text("Try again") }

    /**
     * A full-width, 24dp-padded box centered on a 24dp spinner, used as a lazy-list item while
     * meetings load.
     */
    internal val meetingsSpinner: @Composable LazyItemScope.() -> Unit = { Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().padding(24.dp)) { CircularProgressIndicator(modifier = Modifier.size(24.dp)) } }

    internal val joinLabel: @Composable RowScope.() -> Unit = { Text("Join") }

    internal val detailJoinLabel: @Composable RowScope.() -> Unit = { Text("Join") }

    internal val openConversationLabel: @Composable RowScope.() -> Unit = { Text("Open conversation") }
}
