package com.fenraro.app.feature.chat.voice

import kotlinx.coroutines.flow.FlowCollector

/** Forwards every collected voice event to the controller. */
internal class VoiceEventForwarder(private val controller: VoiceChatController) : FlowCollector<VoiceEvent> {
    /**
     * Events are handled in order; collection suspends until onVoiceEvent returns.
     */
    override suspend fun emit(value: VoiceEvent) {
        // An exception thrown by onVoiceEvent propagates out of collect and ends collection of
        // later events.
        controller.onVoiceEvent(value)
    }
}
