/*
 * Compose disposal hook that unloads one conversation's channel, by its id, from the chat view
 * model when the effect ends.
 */
package com.fenraro.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import com.fenraro.app.feature.sidebar.ConversationRef

class UnloadChannelOnDispose(
    private val chatVm: ChatViewModel,
    private val conversation: ConversationRef,
) : DisposableEffectResult {
    override fun dispose() {
        chatVm.unloadChannel(conversation.id)
    }
}
