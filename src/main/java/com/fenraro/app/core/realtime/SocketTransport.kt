package com.fenraro.app.core.realtime

/** Abstraction over the WebSocket. */
interface SocketTransport {
    /**
     * The Boolean reports whether the text was accepted for sending.
     */
    fun send(text: String): Boolean
    fun close()
}
