package com.fenraro.app.feature.sidebar

import kotlinx.coroutines.CoroutineScope

/** Refreshes [vm] when the app returns to the foreground. */
internal class RefreshOnForeground(
    private val vm: ChannelListViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Delegates entirely to the view model; the passed scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each call refreshes again; nothing here skips repeated foregrounding.
        vm.refreshOnForeground()
    }
}
