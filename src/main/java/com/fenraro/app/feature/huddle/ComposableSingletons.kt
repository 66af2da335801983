package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
object ComposableSingletons {
    /**
     * Each slot is a val on an object, so every use shares one lambda instance instead of building
     * a new one per recomposition, which lets callers passing these as slot content skip
     * recomposition when nothing else changed.
     */
    internal val PipIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_pip_enter), contentDescription = "Picture-in-picture") }
    /**
     * RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * directly as a button's content; the plain () -> Unit ones fit menu-item and list text slots
     * instead.
     */
    internal val MinimizeText: @Composable RowScope.() -> Unit = { Text("⌄ Minimize") }
    internal val ReconnectingRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Indicator is shrunk to 16.dp with a 2.dp stroke so it sits at text height inside the
            // row.
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text("Reconnecting…", Modifier.padding(start = 8.dp))
        }
    }
    internal val DismissButtonText: @Composable RowScope.() -> Unit = { Text("Dismiss") }
    internal val ReactText: @Composable RowScope.() -> Unit = { Text("🙂 React") }
    internal val StopSharingText: @Composable RowScope.() -> Unit =
        { Text("Stop sharing", color = MaterialTheme.colorScheme.error) }
    internal val NoOtherOutputsText: @Composable () -> Unit = { Text("No other outputs") }
    internal val FlipCameraText: @Composable () -> Unit = { Text("Flip camera") }
    internal val HuddleAiText: @Composable () -> Unit = { Text("Huddle AI") }
    internal val ConnectorsText: @Composable () -> Unit = { Text("Connectors") }
    internal val DebugInfoText: @Composable () -> Unit = { Text("Debug info") }
    internal val LeaveText: @Composable RowScope.() -> Unit = { Text("Leave") }
    internal val CancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * Kept separate from DismissButtonText although the content is identical.
     */
    internal val DismissOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("Dismiss") }
    internal val TryAgainText: @Composable RowScope.() -> Unit = { Text("Try again") }
}
