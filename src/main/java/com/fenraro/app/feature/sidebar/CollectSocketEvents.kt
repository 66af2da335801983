package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.realtime.SocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Feeds every socket event into the view model. */
internal class CollectSocketEvents(
    private val events: Flow<SocketEvent>,
    private val model: ChannelListViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs until the events flow completes or the calling scope is cancelled; events are handled
     * one at a time, in order.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // collect waits for each handler to return before taking the next event, so a slow
        // handleSocketEvent holds back every later event.
        events.collect { event -> model.handleSocketEvent(event) }
    }
}
