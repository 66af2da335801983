package com.fenraro.app.core.realtime

/** Default suspend callback that does nothing. */
internal class NoOpSessionRefresh : suspend () -> Unit {
    /**
     * Used where a callback is optional, so callers need no null check.
     */
    override suspend fun invoke() {}
}
