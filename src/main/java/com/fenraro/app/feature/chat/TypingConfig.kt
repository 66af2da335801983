package com.fenraro.app.feature.chat

/**
 * Tuning constants for the typing indicators.
 */
object TypingConfig {
    /** Debounce interval for outgoing `typing_start` events (~1 per 3s). */
    const val DEBOUNCE_MS: Long = 3_000

    /** Incoming typing entries expire after ~5s without a refresh. */
    const val EXPIRY_MS: Long = 5_000
}
