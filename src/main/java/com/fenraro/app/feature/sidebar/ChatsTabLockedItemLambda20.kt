package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import com.fenraro.app.core.model.Channel
import kotlin.jvm.internal.Lambda

/**
 * Lazy item body for a channel row shown with a lock icon.
 */
internal class ChatsTabLockedItemLambda20(
    private val items: List<*>,
    private val state: SidebarState,
    private val env: SidebarEnv,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val ch = items[index] as Channel
        val env1 = env
        val content: @Composable () -> Unit = {
            ChannelRow(
                icon = "\uD83D\uDD12",
                name = ch.name,
                unread = state.unreadCount(ch.id),
                hasDraft = state.draftChannelIds.contains(ch.id),
                menuKey = ch.id,
                onClick = remember(env1, ch) { onChannelClick17(env1, ch) },
            )
        }
        // Runs the composable row content with the composer supplied by the lazy list.
        @Suppress("UNCHECKED_CAST")
        val run = content as (Composer, Int) -> Unit
        run(composer, 0)
    }
}
