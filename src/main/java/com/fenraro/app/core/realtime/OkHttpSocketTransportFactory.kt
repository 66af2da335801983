/*
 * Opens a WebSocket with OkHttp and adapts its callbacks to the app's SocketListener. The caller
 * gets back a SocketTransport that sends text frames and closes the socket. The listener hears
 * onOpen, text messages, and onClosed: with null after a clean close, or with the throwable after
 * a failure.
 */
package com.fenraro.app.core.realtime

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** [SocketTransportFactory] over an OkHttp WebSocket; a malformed URL throws [IllegalArgumentException]. */
class OkHttpSocketTransportFactory(
    private val client: OkHttpClient = OkHttpClient(),
) : SocketTransportFactory {
    override fun open(url: String, listener: SocketListener): SocketTransport {
        val request = Request.Builder().url(url).build()
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()
            override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close frame with the same code so the closing handshake
                // completes and OkHttp goes on to report onClosed.
                webSocket.close(code, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onClosed(null)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = listener.onClosed(t)
        })
        return object : SocketTransport {
            override fun send(text: String): Boolean = socket.send(text)
            override fun close() {
                // Code 1000 is the WebSocket normal-closure status.
                socket.close(1000, null)
            }
        }
    }
}
