package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenraro.app.core.model.DMChannel
import kotlin.jvm.internal.Lambda

/**
 * Lazy item body for a direct-message row together with its context menu.
 */
internal class ChatsTabDmItemLambda4(
    private val items: List<*>,
    private val me: String,
    private val state: SidebarState,
    private val env: SidebarEnv,
    private val menuForDelegate: MutableState<String?>,
    private val toLeaveDelegate: MutableState<Pair<String, String>?>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val d = items[index] as DMChannel
        val icon = when {
            d.isAgent -> "✦"
            d.isGroup(me) -> "◎"
            else -> "@"
        }
        val unread = state.unreadCount(d.id)
        val draft = state.draftChannelIds.contains(d.id)
        val content: @Composable () -> Unit = {
            Box(Modifier) {
                ChannelRow(
                    icon = icon,
                    name = d.title(me),
                    unread = unread,
                    hasDraft = draft,
                    onMenuClick = remember(d) { menuButtonClick(d, menuForDelegate) },
                    menuKey = d.id,
                    onClick = remember(env, d) { rowClick(env, d) },
                )
                DropdownMenu(
                    expanded = chatsTabMenuFor(menuForDelegate) == d.id,
                    onDismissRequest = remember { menuDismiss(menuForDelegate) },
                ) {
                    DropdownMenuItem(
                        text = { Text("Leave group") },
                        onClick = leaveGroupClick(d, me, env, menuForDelegate, toLeaveDelegate),
                    )
                }
            }
        }
        // Runs the composable row content with the composer supplied by the lazy list.
        @Suppress("UNCHECKED_CAST")
        val run = content as (Composer, Int) -> Unit
        run(composer, 0)
    }
}
