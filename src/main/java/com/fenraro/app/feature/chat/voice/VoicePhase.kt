/*
 * Defines the five voice-loop phases, each carrying the label text shown for it.
 */
package com.fenraro.app.feature.chat.voice

/** User-facing voice-loop phase. */
enum class VoicePhase(val label: String) {
    IDLE("Tap to talk"),
    LISTENING("Listening…"),
    SENDING("Sending…"),
    WAITING("Thinking…"),
    SPEAKING("Speaking…"),
}
