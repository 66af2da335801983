/*
 * Launches a coroutine in the given scope that deletes the session by id.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Supprime la conversation [session]. */
internal class DeleteAgentSession(
    private val scope: CoroutineScope,
    private val tools: AgentToolsModel,
    private val session: BotSession,
) : () -> Unit {
    override fun invoke() {
        // invoke returns right after launching, and any result of deleteSession is discarded.
        scope.launch { tools.deleteSession(session.id) }
    }
}
