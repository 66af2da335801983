/*
 * Builds the Later screen's view model from the API client, disk cache and account scope provider.
 */
package com.fenraro.app.feature.later

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient

class LaterViewModelFactory internal constructor(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
) : ViewModelProvider.Factory {
    /**
     * Every call returns a new LaterViewModel, whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        LaterViewModel(api, cache, accountScope) as T
}
