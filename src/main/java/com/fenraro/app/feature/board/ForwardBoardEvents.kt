/*
 * Runs as a coroutine body, handing each socket event to the board view model in arrival order.
 */
package com.fenraro.app.feature.board

import com.fenraro.app.core.realtime.SocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** 보드 `SocketEvent` 흐름을 수집해 [BoardViewModel.handleEvent] 로 넘긴다. */
internal class ForwardBoardEvents(
    private val events: Flow<SocketEvent>,
    private val viewModel: BoardViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the flow completes or the coroutine is cancelled.
        events.collect { event -> viewModel.handleEvent(event) }
    }
}
