package com.fenraro.app.feature.intents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each member is created once and reused, so recomposition never allocates a new lambda for these
 * fixed labels.
 */
object ConversationShortcutsComposables {
    // Label of the dialog's confirm button.
    internal val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

    // Text shown when a conversation shortcut cannot be opened.
    internal val openConversationFailedText: @Composable () -> Unit = { Text("Could not open conversation") }
}
