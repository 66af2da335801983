/*
 * Draws one lazy-list row for a connection the user can add: an icon emoji, the title, an optional
 * account name and an "Add" label. Tapping anywhere on the row runs a GrantConnection action built
 * from the shared coroutine scope, the tools model and that item.
 */
package com.fenraro.app.feature.chat.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

class AvailableConnectionItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val tools: AgentToolsModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        // The cast throws ClassCastException if the item at this index is not a
        // UserConnectionInfo, and it smart-casts item for the rest of the function.
        item as UserConnectionInfo
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick =
                        remember(coroutineScope, tools, item) {
                            GrantConnection(coroutineScope, tools, item)
                        },
                )
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the puzzle emoji when the item has no connector or its connector has
            // no icon.
            Text(
                text = item.connector?.iconEmoji ?: "🧩",
                modifier = Modifier.padding(end = 10.dp),
            )
            Column(modifier = Modifier.Companion.weight(1f)) {
                Text(text = item.title)
                val subtitle: String? = item.externalAccountName
                subtitle?.let { sub ->
                    Text(
                        text = sub,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Text(
                text = "Add",
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
