package com.fenraro.app.feature.chat.voice

/**
 * Observable state of the voice UI.
 */
data class VoiceUiState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val heard: String = "",
    val status: String? = null,
    val handsFree: Boolean = true,
    val error: String? = null,
)
