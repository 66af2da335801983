package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.WorkspaceMember

internal class AreaTabsAgentsTabClosure1x5x1x2x1x3x1(
    private val env: SidebarEnv,
    private val agent: WorkspaceMember,
) : () -> Unit {
    /**
     * Starts a direct message with this agent through the sidebar environment.
     */
    override fun invoke() {
        env.messageUser(agent.userId)
    }
}
