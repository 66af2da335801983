/*
 * Stores fixed composable lambdas as fields of a single object, so every read returns the same
 * lambda instance. The label lambdas take a RowScope receiver, matching the content slot of
 * Material 3 buttons, while the two top-bar pieces take none.
 */
package com.fenraro.app.feature.later

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Constant composable content used by LaterScreen: top-bar chrome and the item action buttons.
internal object LaterScreenComposables {
    internal val backArrow: @Composable () -> Unit = {
        Text("←", style = MaterialTheme.typography.titleLarge)
    }
    internal val laterTitle: @Composable () -> Unit = {
        Text("Later")
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    internal val undoLabel: @Composable RowScope.() -> Unit = {
        Text("↶ Undo")
    }
    internal val archiveLabel: @Composable RowScope.() -> Unit = {
        Text("Archive")
    }
    internal val completeLabel: @Composable RowScope.() -> Unit = {
        Text("✓ Complete")
    }
    /**
     * Delete is the only label with its own color, the theme's error color.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }
}
