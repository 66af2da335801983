package com.fenraro.app.core.realtime

import kotlinx.coroutines.CoroutineScope

/** Forwards a close only if it belongs to the current generation. */
internal class ForwardCurrentClose(
    private val myGeneration: Int,
    private val socket: PhoenixSocket,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The generation is compared when this block runs, so a close queued before a reconnect is
     * dropped as stale.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A close from an older generation is dropped, so a stale transport cannot tear down a
        // newer connection.
        if (myGeneration == socket.generation) socket.handleClosed()
    }
}
