package com.fenraro.app.app

/** reports whether a session is stored. */
internal class HasStoredSession(
    private val container: AppContainer,
) : () -> Boolean {
    /**
     * Delegates on every call, so the answer reflects current storage, not startup.
     */
    override fun invoke(): Boolean = container.hasStoredSession()
}
