package com.fenraro.app.feature.board

import kotlinx.coroutines.CoroutineScope

/** 코루틴 안에서 [block] 을 [viewModel] 에 대해 실행한다. */
internal class RunBoardBlock(
    private val block: suspend (BoardViewModel) -> Unit,
    private val viewModel: BoardViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * scope is unused. Any exception from block propagates to the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs block once. Cancelling the calling coroutine cancels block at its next suspension
        // point.
        block(viewModel)
    }
}
