package com.fenraro.app.feature.chat

/**
 * Debounces outgoing `typing_start` events to at most one per [intervalMs]
 * (~3s), and emits `typing_stop` when typing ends — either via [stop] or when
 * the draft is emptied via [onTextChanged].
 *
 * `now` is injected so the debounce window is verifiable without real delays.
 * [sendTyping]/[sendStop] run synchronously here and are expected to be cheap
 * / non-blocking; this type is not safe to call concurrently from multiple
 * threads.
 */
class TypingThrottle(
    private val sendTyping: () -> Unit,
    private val sendStop: () -> Unit,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val intervalMs: Long = TypingConfig.DEBOUNCE_MS,
) {
    private var lastSent: Long? = null

    /** Call on every draft change. Emptying the draft stops typing. */
    fun onTextChanged(text: String) {
        if (text.isEmpty()) {
            stop()
            return
        }
        val now = nowMillis()
        val last = lastSent
        // Within the window, e.g. last at 1000 and now 3999 with 3000 ms, nothing is sent; at 4000
        // it sends again.
        if (last != null && now - last < intervalMs) return
        // Clearing it in stop means the next keystroke sends typing_start at once, whatever the
        // window.
        lastSent = now
        sendTyping()
    }

    /** Emit `typing_stop` once if the user has been typing. */
    fun stop() {
        // lastSent doubles as the "is typing" flag, so repeated stops or an empty draft after
        // stopping send nothing.
        if (lastSent != null) {
            lastSent = null
            sendStop()
        }
    }
}
