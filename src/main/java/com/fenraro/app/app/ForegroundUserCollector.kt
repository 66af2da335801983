package com.fenraro.app.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * applies the (userId, foreground) snapshot to the container and the socket
 * binder.
 */
internal class ForegroundUserCollector(
    private val container: AppContainer,
) : FlowCollector<Pair<String?, Boolean>> {
    /**
     * One emission carries both values, so the container flag and the binder always get the same
     * snapshot.
     */
    override suspend fun emit(value: Pair<String?, Boolean>) {
        val (userId, inForeground) = value
        // The foreground flag is stored on the container before the socket binder sees it, so both
        // agree during update.
        container.inForeground = inForeground
        container.socketBinder.update(userId, inForeground)
    }
}
