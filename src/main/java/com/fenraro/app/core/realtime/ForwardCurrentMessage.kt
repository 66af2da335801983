package com.fenraro.app.core.realtime

import kotlinx.coroutines.CoroutineScope

/** Forwards a message only if it belongs to the current generation. */
internal class ForwardCurrentMessage(
    private val myGeneration: Int,
    private val socket: PhoenixSocket,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Messages still arriving from a replaced transport are dropped here rather than handled
        // by the current session; the check and the handling hold the socket's monitor together, so
        // a reopen on the scope can't come between them.
        synchronized(socket) { if (myGeneration == socket.generation) socket.handleMessage(text) }
    }
}
