package com.fenraro.app.feature.sidebar

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing here catches, so anything fetchChannels throws goes to the caller.
 */
internal class FetchChannels(
    private val model: ChannelListViewModel,
    private val workspaceId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Fetches channels only; the other workspace fetches run in sibling closures.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.fetchChannels(workspaceId)
    }
}
