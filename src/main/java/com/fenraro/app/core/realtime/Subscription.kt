package com.fenraro.app.core.realtime

/**
 * A live channel subscription, released when [close] is called.
 */
fun interface Subscription : AutoCloseable {
    /**
     * Releasing the topic inside is guarded, so calling it more than once does nothing further.
     */
    override fun close()
}
