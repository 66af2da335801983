package com.fenraro.app.core.realtime

/**
 * The lifecycle surface [SocketSessionBinder] drives — just the long-lived connection controls.
 */
interface SessionSocket {
    fun connect()

    /**
     * Ends the session for the current account.
     */
    fun disconnect()

    fun pause()

    fun reconnectIfNeeded()
}
