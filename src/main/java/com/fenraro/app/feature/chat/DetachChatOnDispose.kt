/*
 * Compose disposal hook that detaches the given chat view model when the effect ends.
 */
package com.fenraro.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult

class DetachChatOnDispose(private val chatVm: ChatViewModel) : DisposableEffectResult {
    override fun dispose() {
        chatVm.detach()
    }
}
