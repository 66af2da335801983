/*
 * Shows a glyph button that reflects the conversation's current notification mode and opens a
 * dropdown of every mode. The mode itself is not stored here. The caller owns it, gets a new
 * choice through onSelect, and must pass the updated mode back in before the glyph, the check mark
 * and the selected state change. Only the open or closed flag is local.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.fenraro.app.core.model.NotifyMode

/**
 * Only MUTED gets the crossed-out bell. Every other mode shows the same plain bell, so the glyph
 * alone does not tell non-muted modes apart.
 */
fun notifyGlyph(mode: NotifyMode) = if (mode == NotifyMode.MUTED) "🔕" else "🔔"

/**
 * Per-conversation notification mode. An icon button opens a dropdown listing
 * every notify mode with its label and detail, both taken from the model.
 * Picking the current mode only closes the menu.
 */
@Composable
fun NotifyModeMenu(mode: NotifyMode, onSelect: (NotifyMode) -> Unit) {
    // The open flag survives recomposition through remember, but not a configuration change.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.semantics {
                contentDescription = "Notifications"
                // The glyph is an emoji, so screen readers get a fixed name plus the current
                // mode's label as state.
                stateDescription = mode.label
            },
        ) {
            Text(notifyGlyph(mode), style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        }
        // Tapping outside the menu or pressing back only closes it, and onSelect is not called.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Menu order follows the enum's declaration order. Each row's 16dp leading slot is
            // blank except on the current mode, which keeps labels aligned whether checked or not.
            NotifyMode.entries.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(option.label, style = androidx.compose.material3.MaterialTheme.typography.bodyLarge)
                            Text(
                                option.detail,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    onClick = {
                        expanded = false
                        if (option != mode) onSelect(option)
                    },
                    modifier = Modifier.semantics { selected = option == mode },
                    leadingIcon = {
                        Text(
                            if (option == mode) "✓" else "",
                            modifier = Modifier.width(16.dp),
                        )
                    },
                )
            }
        }
    }
}
