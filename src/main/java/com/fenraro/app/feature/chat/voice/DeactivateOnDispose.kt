package com.fenraro.app.feature.chat.voice

import androidx.compose.runtime.DisposableEffectResult

/** Deactivates the controller when the overlay leaves the composition. */
class DeactivateOnDispose(
    private val controller: VoiceChatController,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, stopping the controller.
     */
    override fun dispose() {
        // Also stops voice events, the recognizer and the system voice, then sets IDLE.
        controller.deactivate()
    }
}
