/*
 * Asks the agent tools model for a new conversation and reports the result in a snackbar.
 */
package com.fenraro.app.feature.chat

import androidx.compose.material3.SnackbarHostState
import com.fenraro.app.feature.chat.agent.AgentToolsModel
import kotlinx.coroutines.CoroutineScope

internal class StartAgentConversation(
    private val agentTools: AgentToolsModel,
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (agentTools.newConversation()) {
            snackbar.showSnackbar("Started a new conversation")
        } else {
            // On failure the text comes from the model's current state. If its error is null,
            // nothing is shown.
            agentTools.state.value.error?.let { snackbar.showSnackbar(it) }
        }
    }
}
