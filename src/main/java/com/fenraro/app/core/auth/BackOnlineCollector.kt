package com.fenraro.app.core.auth

import kotlinx.coroutines.flow.FlowCollector

/**
     * Collector that clears the offline flag of a logged-in session on each
     * emission.
     */
internal class BackOnlineCollector(
        private val repository: AuthRepository,
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            val current = repository._state.value
            // Only a logged-in session marked offline changes; other states, or an online session,
            // are left as they are.
            if (current !is SessionState.LoggedIn) return
            if (!current.offline) return
            // compareAndSet only applies if the state is still this snapshot; if another writer
            // changed it meanwhile, the update is skipped.
            repository._state.compareAndSet(current, current.copy(offline = false))
        }
    }
