package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenraro.app.core.model.WorkspaceMember

// Items of the agent's overflow `DropdownMenu`.
internal class AgentMenuItems(
    private val env: SidebarEnv,
    private val agent: WorkspaceMember,
    private val menuFor: MutableState<String?>,
    private val toRemove: MutableState<WorkspaceMember?>,
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        DropdownMenuItem(
            text = { Text("Message Agent") },
            onClick = remember(env, agent) {
                {
                    // Closing the menu first keeps it from staying open over the message view.
                    menuFor.value = null
                    env.messageUser(agent.userId)
                }
            },
        )
        DropdownMenuItem(
            text = { Text("Remove") },
            onClick = remember(agent) {
                {
                    // Removal is not done here; storing the agent in toRemove hands it to a later
                    // step, and the menu closes first.
                    menuFor.value = null
                    toRemove.value = agent
                }
            },
        )
    }
}
