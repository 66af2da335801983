/*
 * Binds one conversation to a suspending notification-mode setter that the chat screen can call.
 */
package com.fenraro.app.feature.shell

import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.feature.sidebar.ChannelListViewModel
import com.fenraro.app.feature.sidebar.ConversationRef

/**
 * Per-conversation notification-mode setter, routed through
 * [ChannelListViewModel.setNotifyMode].
 */
private class NotifyModeAction(
    private val vm: ChannelListViewModel,
    private val conversation: ConversationRef,
) : suspend (NotifyMode) -> String? {
    /**
     * Suspends until setNotifyMode completes for the bound conversation's id, then returns its
     * nullable String result unchanged.
     */
    override suspend fun invoke(mode: NotifyMode): String? = vm.setNotifyMode(conversation.id, mode)
}
