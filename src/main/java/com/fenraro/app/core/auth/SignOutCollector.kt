package com.fenraro.app.core.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
     * Collector for sign-out signals. Emissions are ignored once logged out
     * or while an access token is still present.
     *
     * A logged-in session is cleared and ended; a session that is still
     * loading is routed through the repository's onSignedOut callback.
     */
internal class SignOutCollector(
        private val repository: AuthRepository,
        private val scope: CoroutineScope,
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            if (repository._state.value == SessionState.LoggedOut) return
            // A present access token means the session is still valid, so the signal is ignored.
            if (repository.session.hasAccessToken()) return
            when (val current = repository._state.value) {
                is SessionState.LoggedIn -> {
                    repository.session.clear()
                    repository.endSession()
                }
                // Still loading: route through onSignedOut; failures are ignored.
                SessionState.Loading -> scope.runCatching { repository.onSignedOut() }
                // Unreachable after the early return, but keeps the when exhaustive.
                SessionState.LoggedOut -> Unit
            }
        }
    }
