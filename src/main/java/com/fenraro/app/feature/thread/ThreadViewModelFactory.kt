/*
 * Builds ThreadViewModel instances for ViewModelProvider from the API client, optional disk cache
 * and two functions for the current user and account scope, which the factory passes on without
 * calling.
 */
package com.fenraro.app.feature.thread

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient

class ThreadViewModelFactory internal constructor(
    private val api: ApiClient, private val currentUserId: () -> String?,
    private val cache: DiskCache?, private val accountScope: () -> String,
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and always builds a ThreadViewModel; the cast to T is unchecked,
     * so it yields that type whatever class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ThreadViewModel(api, currentUserId, cache = cache, accountScope = accountScope) as T
}
