/*
 * Listens to socket events and reloads the app list only for those the view model marks as
 * app-list triggers, after a quiet period.
 */
package com.fenraro.app.feature.apps

import com.fenraro.app.core.realtime.SocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter

internal class RefreshAppsOnEvents(
    private val events: Flow<SocketEvent>,
    private val model: AppsViewModel,
) : suspend (CoroutineScope) -> Unit {
    // Refreshes the app list on relevant socket events, coalescing bursts.
    @OptIn(FlowPreview::class)
    override suspend fun invoke(scope: CoroutineScope) {
        // A burst of triggers arriving less than 400 ms apart gives one refreshAppList call 400 ms
        // after the last, and collect suspends until the event flow ends.
        events
            .filter { model.isAppListTrigger(it) }
            .debounce(400L)
            .collect { model.refreshAppList() }
    }
}
