package com.fenraro.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult

class ChatScreenChatScreenLambdaInlinedOnDisposeClosure62x0x1(private val chatVm: ChatViewModel) : DisposableEffectResult {
    /**
     * Detaches the view model when the effect leaves composition.
     */
    override fun dispose() {
        chatVm.detach()
    }
}
