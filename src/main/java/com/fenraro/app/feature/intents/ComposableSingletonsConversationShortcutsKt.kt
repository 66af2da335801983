package com.fenraro.app.feature.intents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each member is created once and reused, so recomposition never allocates a new lambda for these
 * fixed labels.
 */
object `ComposableSingletons$ConversationShortcutsKt` {
    // Label of the dialog's confirm button.
    internal val `lambda$-791235292`: @Composable RowScope.() -> Unit = { Text("OK") }

    // Text shown when a conversation shortcut cannot be opened.
    internal val `lambda$-1095737859`: @Composable () -> Unit = { Text("Could not open conversation") }
}
