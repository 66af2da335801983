/*
 * Shows an alert dialog with the navigator's current error message while one is present; the OK
 * button and any dismiss request both call dismissError.
 */
@file:JvmName("ConversationShortcutsKt")

package com.fenraro.app.feature.intents

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun NavigationErrorDialog(
    navigator: AppNavigator,
) {
    val error by navigator.error.collectAsStateWithLifecycle()
    // Returning early on a null error means no dialog is composed while the error state holds
    // null.
    val message = error ?: return
    AlertDialog(
        onDismissRequest = navigator::dismissError,
        confirmButton = {
            TextButton(onClick = navigator::dismissError) { Text("OK") }
        },
        title = { Text("Couldn\u2019t open that link") },
        text = { Text(message) },
    )
}
