package com.fenraro.app.feature.chat.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenraro.app.core.model.Message

/**
 * The activity strip's text while an agent works in this DM, or null when there is nothing to
 * show (not an agent DM, or the agent is done). The running step's description wins; offline and
 * a dropped socket say so, since no live steps can arrive then.
 */
fun agentStatusLabel(
    isAgent: Boolean,
    messages: List<Message>,
    isAgentThinking: Boolean,
    agentSteps: List<AgentStep>,
    isOnline: Boolean,
    isConnected: Boolean,
): String? {
    if (!isAgent) return null
    // An empty message list counts as working only through isAgentThinking.
    val working = isAgentThinking || messages.lastOrNull()?.agentWorking == true
    if (!working) return null
    // Offline is checked before the socket, so offline wins when both are false.
    if (!isOnline) return "Offline — waiting for the network"
    if (!isConnected) return "Reconnecting…"
    // A visible step still running comes first. Otherwise the last visible step is used, even if
    // it has finished.
    val current = agentSteps.lastOrNull { it.isVisible && it.isInProgress }
        ?: agentSteps.lastOrNull { it.isVisible }
    // A blank description falls back to the tool name. No step and no tool gives "Thinking…".
    return current?.description?.takeIf { it.isNotBlank() }
        ?: current?.tool
        ?: "Thinking…"
}

/**
 * The RowScope receivers let these fill a TextButton content slot.
 */
@Composable
internal fun RowScope.ApproveLabel() {
    Text("Approve")
}

@Composable
internal fun RowScope.DeclineLabel() {
    Text("Decline")
}
