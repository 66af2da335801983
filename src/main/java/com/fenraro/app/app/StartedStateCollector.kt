package com.fenraro.app.app

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

/** maps a lifecycle state to whether it is at least started. */
class StartedStateCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Lifecycle.State> {
    /**
     * True for STARTED and RESUMED; CREATED, INITIALIZED and DESTROYED map to false.
     */
    override suspend fun emit(value: Lifecycle.State) =
        downstream.emit(value.isAtLeast(Lifecycle.State.STARTED))
}
