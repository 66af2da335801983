package com.fenraro.app.core.realtime

/** Callbacks a [SocketTransport] drives into the protocol. */
interface SocketListener {
    fun onOpen()
    /**
     * Receives the raw frame text; decoding happens in the protocol.
     */
    fun onMessage(text: String)
    fun onClosed(error: Throwable?)
}
