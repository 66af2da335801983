/*
 * As a no-argument callback, starts a direct message with this agent's user through the sidebar
 * environment.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.WorkspaceMember

internal class MessageAgent(
    private val env: SidebarEnv,
    private val agent: WorkspaceMember,
) : () -> Unit {
    override fun invoke() {
        env.messageUser(agent.userId)
    }
}
