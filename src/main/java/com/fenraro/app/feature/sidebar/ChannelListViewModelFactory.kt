package com.fenraro.app.feature.sidebar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient

/** Builds [ChannelListViewModel] with its dependencies. */
class ChannelListViewModelFactory internal constructor(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: whatever modelClass is asked for, a ChannelListViewModel is returned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChannelListViewModel(api, cache, accountScope) as T
}
