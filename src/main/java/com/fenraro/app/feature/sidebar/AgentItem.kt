package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenraro.app.core.model.WorkspaceMember

internal class AgentItem(
    private val items: List<WorkspaceMember>,
    private val env: SidebarEnv,
    private val state: SidebarState,
    private val menuFor: MutableState<String?>,
    private val toRemove: MutableState<WorkspaceMember?>,
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        val member = items[i]
        Box {
            val displayName = member.displayName
            val avatarUrl = member.avatarUrl
            val imageLoader = env.container.imageLoader
            // A null or blank model name falls back to the "AI Agent" label, so the secondary line
            // is never empty.
            val botModelOrAiAgent = member.botLlmModel?.takeIf { lLm -> lLm.isNotBlank() } ?: "AI Agent"
            val unread = state.unreadForUser(member.userId, env.user.id)
            // Only the exact "public" visibility string gets a summary; every other value shows
            // none.
            val unreadSummary = if (member.botVisibility == "public") "Public" else null
            // Keyed on member so a recycled row slot does not keep a callback bound to the
            // previous agent.
            val onAvatarClick = remember(member) { OpenAgentMenu(member, menuFor) }
            val onClick = remember(env, member) { MessageAgent(env, member) }
            MemberRow(
                displayName = displayName,
                avatarUrl = avatarUrl,
                imageLoader = imageLoader,
                subtitle = botModelOrAiAgent,
                unreadCount = unread,
                unreadSummary = unreadSummary,
                onAvatarClick = onAvatarClick,
                onClick = onClick,
            )
            // Only the row whose user id matches menuFor shows its menu, so at most one agent menu
            // is open at a time.
            val menuOpen = menuFor.value == member.userId
            // Keyed on nothing, so one dismiss callback is kept for the row's lifetime; it
            // captures only menuFor.
            val onDismiss = remember { CloseAgentMenu(menuFor) }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = onDismiss,
            ) {
                AgentMenuItems(env, member, menuFor, toRemove)(this)
            }
        }
        // The divider is a sibling of the Box and is indented 64 dp from the start.
        HorizontalDivider(
            modifier = Modifier.padding(start = 64.dp),
        )
    }
}
