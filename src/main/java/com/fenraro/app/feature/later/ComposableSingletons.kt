package com.fenraro.app.feature.later

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Constant composable content used by LaterScreen: top-bar chrome and the item action buttons.
internal object ComposableSingletons {
    /**
     * Each value is built once and reused, so these composables take no parameters; per-item state
     * must be passed in by the caller.
     */
    internal val `lambda$-1666445500`: @Composable () -> Unit = {
        Text("←", style = MaterialTheme.typography.titleLarge)
    }
    internal val `lambda$168675301`: @Composable () -> Unit = {
        Text("Later")
    }
    /**
     * RowScope receivers let these slots be used as button content, which is laid out in a row.
     */
    internal val `lambda$-240888121`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    internal val `lambda$-457315581`: @Composable RowScope.() -> Unit = {
        Text("↶ Undo")
    }
    internal val `lambda$1560831282`: @Composable RowScope.() -> Unit = {
        Text("Archive")
    }
    internal val `lambda$-254826164`: @Composable RowScope.() -> Unit = {
        Text("✓ Complete")
    }
    /**
     * The error color marks Delete as destructive, distinct from the other item actions.
     */
    internal val `lambda$688413171`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }
}
