/*
 * Click handler object that, when invoked, launches AgentToolsModel.grant for the held
 * connection's id in the given scope.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Grants the tapped connection to the agent. */
internal class GrantConnection(
    private val scope: CoroutineScope,
    private val tools: AgentToolsModel,
    private val item: UserConnectionInfo,
) : () -> Unit {
    override fun invoke() {
        scope.launch { tools.grant(item.id) }
    }
}
