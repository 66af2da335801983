package com.fenraro.app.feature.chat.voice

/**
 * Events delivered to the voice chat controller while a reply is streamed.
 */
sealed interface VoiceEvent {
    /**
     * One sentence of the reply together with its audio.
     */
    data class Chunk(val index: Int, val audio: ByteArray, val sentence: String) : VoiceEvent

    /** A status text update. */
    data class Status(val text: String) : VoiceEvent

    /** The stream has ended. */
    data object StreamEnd : VoiceEvent
}
