package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable content shared by the meetings screen.
internal object ComposableSingletons {
    internal val lambda_2061692082: @Composable () -> Unit = { Text("Meetings") }

    /**
     * RowScope receiver means this can only be used as Button-style row content, not as a
     * standalone composable.
     */
    internal val lambda_1014185105: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val lambda_2067633391: @Composable () -> Unit = { Text("Search meetings") }

    /**
     * LazyItemScope receiver restricts these headers to lazy list items.
     */
    internal val lambda_1629968397: @Composable LazyItemScope.() -> Unit = { MeetingsSectionTitle("Live now") }

    internal val lambda_1347190577: @Composable LazyItemScope.() -> Unit = { MeetingsSectionTitle("Past") }

    internal val lambda_1873890307: @Composable RowScope.() -> Unit = { Text("Try again") }

    /**
     * Full-width row with 24dp padding, so the 24dp spinner sits centred in a list item rather
     * than at the top-left of the list.
     */
    internal val lambda_396636537: @Composable LazyItemScope.() -> Unit = { Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().padding(24.dp)) { CircularProgressIndicator(modifier = Modifier.size(24.dp)) } }

    internal val lambda_278109134: @Composable RowScope.() -> Unit = { Text("Join") }

    /**
     * Same text as the other "Join" lambda but a separate instance; the two are not
     * interchangeable by reference.
     */
    internal val lambda_1848800530: @Composable RowScope.() -> Unit = { Text("Join") }

    internal val lambda_1736842009: @Composable RowScope.() -> Unit = { Text("Open conversation") }
}
