package com.fenraro.app.feature.shell

import androidx.compose.runtime.DisposableEffectResult
import com.fenraro.app.app.AppContainer
import com.fenraro.app.feature.sidebar.ChannelListViewModel
import com.fenraro.app.feature.sidebar.ConversationRef

/**
 * Tells the sidebar the conversation is hidden and releases the push
 * viewed-channel target when the chat leaves the composition.
 */
private class ConversationHiddenEffect(
    private val vm: ChannelListViewModel,
    private val conversation: ConversationRef,
    private val container: AppContainer,
) : DisposableEffectResult {
    override fun dispose() {
        // The sidebar is told first, regardless of the push target.
        vm.onConversationHidden(conversation.id)
        // Only clear the target if it still belongs to this conversation.
        if (container.push.viewedChannelId == conversation.id) {
            container.push.viewedChannelId = null
        }
    }
}
