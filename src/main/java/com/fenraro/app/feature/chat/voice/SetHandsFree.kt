package com.fenraro.app.feature.chat.voice

/** Bound reference to the controller's setHandsFree. */
internal class SetHandsFree(private val controller: VoiceChatController) : (Boolean) -> Unit {
    /**
     * Passes the new switch state straight through without checking the current value.
     */
    override fun invoke(handsFree: Boolean) {
        // Read when a reply finishes, to decide whether to listen again.
        controller.setHandsFree(handsFree)
    }
}
