/*
 * Draws one passkey row in a lazy list: the credential at the given index is shown with a key
 * glyph, its name, a date line and a Delete button, followed by an inset divider. The row click
 * and the button do the same thing: they write that credential into the shared toDelete state.
 * Whatever reads that state decides what happens next.
 */
package com.fenraro.app.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Per-item row: passkey name, added/last-used date line from
 * [PasskeysViewModel.relativeDate], a delete [TextButton] and a trailing [HorizontalDivider].
 * Clicking the row or the button marks the passkey in [toDelete].
 */
class PasskeyItem(
    private val items: List<PasskeyCredential>,
    private val toDelete: MutableState<PasskeyCredential?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because items[index] throws for any out-of-range value.
        val pk = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(pk) { { toDelete.value = pk } })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔑")
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, which pushes Delete to the
            // row's end.
            Column(Modifier.weight(1f)) {
                // A blank name such as "  " falls back to "Passkey".
                Text(
                    text = if (pk.name.isBlank()) "Passkey" else pk.name,
                    fontWeight = FontWeight.Medium,
                )
                // With lastUsedAt null this shows only "Added …". Otherwise " · Used …" is
                // appended.
                Text(
                    text = "Added ${PasskeysViewModel.relativeDate(pk.created)}" +
                        (pk.lastUsedAt?.let { " · Used ${PasskeysViewModel.relativeDate(it)}" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = remember(pk) { { toDelete.value = pk } }) { Text("Delete") }
        }
        HorizontalDivider(modifier = Modifier.padding(start = 48.dp))
    }
}
