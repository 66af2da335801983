/*
 * Forwards every event from the socket flow to the chat model's handler, one at a time in emission
 * order.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.realtime.SocketEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Collects the shared-socket event flow into the model. */
internal class CollectSocketEvents internal constructor(
    private val events: Flow<SocketEvent>,
    private val model: ChatViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the flow ends or the calling coroutine is cancelled.
        events.collect { model.handleSocketEvent(it) }
    }
}
