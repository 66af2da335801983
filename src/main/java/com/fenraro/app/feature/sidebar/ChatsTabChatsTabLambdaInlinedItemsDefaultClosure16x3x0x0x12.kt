package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.fenraro.app.core.model.WorkspaceMember

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
class ChatsTabChatsTabLambdaInlinedItemsDefaultClosure16x3x0x0x12(
    private val items: List<Any?>,
    private val env: SidebarEnv,
    private val state: SidebarState,
    private val me: String,
    private val presence: State<Map<String, String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items here must all be WorkspaceMember, or this cast throws.
        val m = items[index] as WorkspaceMember
        // Presence is looked up by userId and may be null when the map lacks the user.
        MemberRow(
            m.displayName,
            m.avatarUrl,
            env.container.imageLoader,
            "Guest",
            presence.value[m.userId],
            state.unreadForUser(m.userId, me),
            onClick = remember(env, m) { { env.messageUser(m.userId) } },
        )
    }
}
