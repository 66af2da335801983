package com.fenraro.app.feature.studio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Drops [key]'s in-flight entry under the service lock, but only if it still points at this very [entry]
 * (reference equality), so a newer entry stored under the same key is left alone.
 */
internal class DropInFlightEntry(
    private val service: StudioAgentService,
    private val key: String,
    private val entry: StudioAgentService.InFlight,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Holding the lock makes the check and the remove one step for other holders of the same lock,
     * so no entry can be stored in between and then dropped.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Identity check: a newer entry stored under the same key after this one stays registered.
        service.lock.withLock { if (service.inFlight[key] === entry) service.inFlight.remove(key) }
    }
}
