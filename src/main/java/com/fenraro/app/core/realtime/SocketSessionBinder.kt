package com.fenraro.app.core.realtime

/**
 * Binds the [SessionSocket]'s connect/disconnect to the signed-in account so realtime never runs signed-out. It also gates the
 * socket on app foreground: the backgrounded socket is paused and reconnected on resume ([SessionSocket.pause] /
 * [SessionSocket.reconnectIfNeeded]). Pure and Android-free.
 */
class SocketSessionBinder(private val socket: SessionSocket) {
    private var userId: String? = null
    private var foreground: Boolean = true

    /**
     * Reconciles socket state with the current user + foreground flag: disconnect the old user's session when the account changes,
     * connect only when signed-in AND foregrounded, pause the socket when backgrounding, and reconnect if needed on resume.
     * Idempotent.
     */
    fun update(newUserId: String?, isForeground: Boolean) {
        when {
            // An account change takes priority; the foreground flag is recorded here without a
            // pause or resume call.
            newUserId != userId -> {
                // The old session is closed before the new user connects, so two accounts never
                // share one socket.
                if (userId != null) socket.disconnect()
                userId = newUserId
                foreground = isForeground
                // Signing in while backgrounded only records state; the connect happens later
                // through reconnectIfNeeded on resume.
                if (newUserId != null && isForeground) socket.connect()
            }
            // Repeating the same user and flag matches neither branch, so update is a no-op.
            isForeground != foreground -> {
                foreground = isForeground
                // Signed out, a foreground change only updates the flag and never touches the
                // socket.
                if (userId != null) {
                    if (isForeground) socket.reconnectIfNeeded() else socket.pause()
                }
            }
        }
    }
}
