package com.fenraro.app.core.realtime

import kotlinx.coroutines.CoroutineScope

/** Forwards an open only if it belongs to the current generation. */
internal class ForwardCurrentOpen(
    private val myGeneration: Int,
    private val socket: PhoenixSocket,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Checked at run time, so an open queued before a reconnect is dropped once the generation
     * changes.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A late open from a superseded transport is ignored so it cannot mark the newer
        // connection as open.
        if (myGeneration == socket.generation) socket.handleOpen()
    }
}
