package com.fenraro.app.feature.huddle

import com.fenraro.app.core.realtime.SocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter

/** Reloads the screen silently on refresh-trigger events. A burst of events
 *  collapses to a single reload. */
internal class ReloadOnRefreshTrigger(
    private val events: Flow<SocketEvent>,
    private val model: MeetingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns only when the event flow completes or the calling coroutine is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Only refresh triggers count; debounce(400) waits 400 ms of quiet, so five events 100 ms
        // apart give one load(true).
        events.filter { model.isRefreshTrigger(it) }.debounce(400).collect { model.load(true) }
    }
}
