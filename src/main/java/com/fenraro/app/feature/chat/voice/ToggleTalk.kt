package com.fenraro.app.feature.chat.voice

/** Bound reference to the controller's toggle. */
internal class ToggleTalk(private val controller: VoiceChatController) : () -> Unit {
    /**
     * Takes no arguments, so it fits a plain click callback.
     */
    override fun invoke() {
        // Same as talk: stops listening or speaking, otherwise starts listening.
        controller.toggle()
    }
}
