package com.fenraro.app.feature.sidebar

import com.fenraro.app.app.AppContainer
import kotlinx.coroutines.CoroutineScope

/** Pulls the user's saved theme from the server. */
internal class SyncServerTheme(
    private val container: AppContainer,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the theme sync finishes; the scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs in the caller's coroutine, so a failure or cancellation of the sync reaches the
        // caller.
        container.themeManager.syncWithServer()
    }
}
