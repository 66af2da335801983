package com.fenraro.app.core.realtime

/**
 * A fun interface, so a lambda can serve as the factory.
 */
fun interface SocketTransportFactory {
    /** Open a transport to [url]; the [listener] receives open/message/close callbacks. */
    fun open(
        url: String,
        listener: SocketListener,
    ): SocketTransport
}
