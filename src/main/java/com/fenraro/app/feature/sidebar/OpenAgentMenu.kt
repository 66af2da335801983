package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState
import com.fenraro.app.core.model.WorkspaceMember

// Opens the overflow menu for this agent.
internal class OpenAgentMenu(
    private val agent: WorkspaceMember,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    /**
     * A new id replaces the old one, so opening this menu closes any other.
     */
    override fun invoke() {
        // The menu is keyed by user id, so only the agent whose id matches shows its menu open.
        menuFor.value = agent.userId
    }
}
