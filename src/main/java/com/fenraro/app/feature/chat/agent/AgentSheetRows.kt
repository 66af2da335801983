/*
 * Renders one row for an earlier agent session and one for a connector permission in the agent
 * tools sheet. The buttons hand work to AgentToolsModel: session rows wrap it in
 * ActivateAgentSession and DeleteAgentSession handler objects, and the connector row launches
 * model.revoke in the caller's scope directly. The rows keep no state of their own and only read
 * the item they are given.
 */
package com.fenraro.app.feature.chat.agent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenraro.app.feature.chat.relativeTime
import com.fenraro.app.feature.connectors.AgentConnectorPerm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rows of the agent tools sheet's sessions and connectors panes.

/** One earlier chat: title and age, Open (activates it) and Delete. */
@Composable
internal fun sessionRow(s: BotSession, scope: CoroutineScope, model: AgentToolsModel, onActivated: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A null or blank title shows as Untitled chat.
            Text(s.title?.takeIf { it.isNotBlank() } ?: "Untitled chat")
            // Joins the present parts with a middle dot. For example, an active session updated
            // three hours ago gives "Current · 3h ago", and an inactive one with no readable time
            // gives an empty string, which hides the subtitle.
            val sub = listOfNotNull(if (s.isActive) "Current" else null, relativeTime(s.updatedAt)).joinToString(" · ")
            if (sub.isNotEmpty()) {
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The handler object is remembered per session, model and callback, so recomposition
        // reuses it; the scope is not a key, so a new scope alone keeps the old handler.
        TextButton(
            onClick = remember(s, model, onActivated) { ActivateAgentSession(scope, model, s, onActivated) },
            content = AgentSheetsComposables.openSessionLabel,
        )
        TextButton(
            onClick = remember(s, model) { DeleteAgentSession(scope, model, s) },
            content = AgentSheetsComposables.deleteSessionLabel,
        )
    }
}

/** A connector the agent may use: its name, who granted it, and Remove. */
@Composable
internal fun connectorPermRow(p: AgentConnectorPerm, scope: CoroutineScope, model: AgentToolsModel) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Falls back to a default emoji when the connector has no icon.
        Text(p.iconEmoji ?: "🧩", modifier = Modifier.padding(end = 10.dp))
        Column(Modifier.weight(1f)) {
            // Uses the name first, then the slug, then the word Connector.
            Text(p.connectorName ?: p.connectorSlug ?: "Connector")
            p.grantedByName?.let {
                Text("Granted by $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Revoke runs as a coroutine in the passed scope and is cancelled with it; the button
        // neither waits for it nor disables while it runs.
        TextButton(
            onClick = { scope.launch { model.revoke(p.id) } },
            content = AgentSheetsComposables.removeConnectorLabel,
        )
    }
}
