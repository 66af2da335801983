/*
 * Shows the passkeys held in a view model's state and lets the user delete one after confirming,
 * while pointing to the web for adding new ones. The screen collects vm.state in a lifecycle-aware
 * way and calls vm.load() on first composition. It then renders any error, an explanation, and one
 * of three things: a loading text, an empty message, or one row per passkey. Deleting takes two
 * steps: a row's button only stores the credential locally, and the dialog's confirm button calls
 * vm.delete with its id.
 */
package com.fenraro.app.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun PasskeysScreen(vm: PasskeysViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds the credential waiting for confirmation; null means no dialog is shown.
    var pendingDelete by remember { mutableStateOf<PasskeyCredential?>(null) }
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(topBar = { BackTopBar("Passkeys", onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { SectionLabelRow("Registered passkeys") }

            // The error line is shown above whatever list content follows; it does not replace the
            // list or the empty message.
            state.error?.let { err ->
                item {
                    Text(
                        text = "⚠ $err",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }

            item {
                Text(
                    text = "Passkeys use your device's biometric or PIN to sign in without a password. " +
                        "Add or remove them on the web at app.example/settings/passkeys.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }

            when {
                // Loading text appears only while nothing is cached, so a reload with passkeys
                // already present keeps the old rows visible instead of blanking them.
                state.isLoading && state.passkeys.isEmpty() -> item {
                    Text("Loading…", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Rows are keyed by id so list items keep their identity across deletions. Each
                // row cuts lastUsedAt at its first 'T', so an ISO-style timestamp shows only its
                // date part, and null shows "never".
                state.passkeys.isEmpty() -> item {
                    Text(
                        text = "No passkeys yet. Add one in a browser at app.example/settings/passkeys.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> items(state.passkeys, key = { it.id }) { cred ->
                    ListItem(
                        headlineContent = { Text(cred.name) },
                        supportingContent = {
                            Text(
                                "Last used: ${cred.lastUsedAt?.substringBefore('T') ?: "never"}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        trailingContent = {
                            TextButton(onClick = { pendingDelete = cred }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                        },
                    )
                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }
        }
    }

    // Confirm clears pendingDelete before calling delete, so the dialog closes at once. The row
    // disappears only when the view model's state changes.
    pendingDelete?.let { cred ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton(onClick = { pendingDelete = null; vm.delete(cred.id) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
            title = { Text("Delete passkey?") },
            text = { Text("Remove \"${cred.name}\"? You won't be able to use it to sign in anymore.") },
        )
    }
}

@Composable
private fun SectionLabelRow(label: String) {
    // The horizontal padding lines the label up with the 16dp inset used by the other rows.
    Box(modifier = Modifier.padding(horizontal = 16.dp)) { SectionLabel(label) }
}
