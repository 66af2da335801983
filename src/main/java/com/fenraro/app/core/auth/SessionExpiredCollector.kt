package com.fenraro.app.core.auth

import kotlinx.coroutines.flow.FlowCollector

/**
     * Collector that ends the repository's session on each emission.
     */
internal class SessionExpiredCollector(private val repository: AuthRepository) : FlowCollector<Unit> {
        /**
         * Every emission calls endSession, with no check of the current state.
         */
        override suspend fun emit(value: Unit) {
            // Emissions are handled one at a time, so each endSession finishes before the next one
            // starts.
            repository.endSession()
        }
    }
