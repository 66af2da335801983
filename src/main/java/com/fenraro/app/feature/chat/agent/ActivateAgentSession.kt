package com.fenraro.app.feature.chat.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Active la conversation [session], puis appelle [onActivated] si l'activation a réussi. */
internal class ActivateAgentSession(
    private val scope: CoroutineScope,
    private val tools: AgentToolsModel,
    private val session: BotSession,
    private val onActivated: () -> Unit,
) : () -> Unit {
    /**
     * The launched job is neither returned nor kept, so each tap starts its own activation.
     */
    override fun invoke() {
        // Returns at once; onActivated runs later inside the coroutine, and only when
        // activateSession returns true.
        scope.launch { if (tools.activateSession(session.id)) onActivated() }
    }
}
