package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content used by the huddle stage.
object ComposableSingletons
{
    // Shown when the caller is alone in the huddle; 16.dp padding keeps the message off the stage
    // edges.
    internal val lambda1: @Composable () -> Unit = @Composable {
        Text(
"You're the first here. Others can join from the conversation.",
modifier = Modifier.padding(16.dp),
style = MaterialTheme.typography.bodyMedium,
)
    }
    // RowScope receiver lets this be passed directly as the content slot of a Material button,
    // whose content lambda runs in a RowScope.
    internal val lambda2: @Composable RowScope.() -> Unit = @Composable {
        Text("⤢ Expand")
    }
    internal val lambda3: @Composable RowScope.() -> Unit = @Composable {
        Text("Done")
    }
    // Error colour marks leaving as the destructive choice among the row actions.
    internal val lambda4: @Composable RowScope.() -> Unit = @Composable {
        Text(
"Leave",
color = MaterialTheme.colorScheme.error,
)
    }
}
