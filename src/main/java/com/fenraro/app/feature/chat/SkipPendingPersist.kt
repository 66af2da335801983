package com.fenraro.app.feature.chat

/** Pending-sends hook for the delivery pump; does nothing. */
internal class SkipPendingPersist : suspend (List<PendingSend>) -> Unit {
    /**
     * Completes immediately; the pending list is neither read nor altered.
     */
    override suspend fun invoke(pending: List<PendingSend>) {
    }
}
