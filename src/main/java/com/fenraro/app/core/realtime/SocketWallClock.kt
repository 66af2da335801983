package com.fenraro.app.core.realtime

/** Default clock: the current wall-clock time in milliseconds. */
internal object SocketWallClock : () -> Long {
    /**
     * Injected as the clock, so another function returning Long can replace wall time.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
