package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.WorkspaceMember
import kotlinx.coroutines.CoroutineScope

// Deletes the agent from the workspace and reports a failure to the user.
internal class RemoveAgent(
    private val env: SidebarEnv,
    private val agent: WorkspaceMember,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Success shows nothing; only a false result reaches the user, and exceptions from deleteAgent
     * propagate uncaught.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        // A false result means the delete failed; the agent stays in the workspace.
        val deleted = env.vm.deleteAgent(env.workspace.id, agent.userId)
        // The message names the agent so the user knows which removal failed.
        if (!deleted) env.showError("Couldn't remove ${agent.displayName}.")
    }
}
