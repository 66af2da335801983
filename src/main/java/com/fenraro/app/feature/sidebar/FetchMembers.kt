package com.fenraro.app.feature.sidebar

import kotlinx.coroutines.CoroutineScope

/**
 * There is no error handling here, so a throw from fetchMembers propagates to the caller.
 */
internal class FetchMembers(
    private val model: ChannelListViewModel,
    private val workspaceId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Fetches members only; the other workspace fetches run in sibling closures.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.fetchMembers(workspaceId)
    }
}
