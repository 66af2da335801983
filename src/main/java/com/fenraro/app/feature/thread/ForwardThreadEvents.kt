package com.fenraro.app.feature.thread

import com.fenraro.app.core.realtime.SocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Forwards every socket event from [events] to the view model. */
internal class ForwardThreadEvents(
    private val events: Flow<SocketEvent>,
    private val vm: ThreadViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; collection runs in the caller's coroutine and suspends until
     * the flow completes or is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        events.collect { event -> vm.handleSocketEvent(event) }
    }
}
