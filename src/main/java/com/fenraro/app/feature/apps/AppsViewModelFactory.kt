/*
 * Supplies a ViewModelProvider factory that builds an AppsViewModel over a new AppsRepository
 * wrapping the given ApiClient.
 */
package com.fenraro.app.feature.apps

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient

class AppsViewModelFactory internal constructor(private val api: ApiClient) : ViewModelProvider.Factory {
    /**
     * Returns an AppsViewModel whatever modelClass is requested, so the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AppsViewModel(AppsRepository(api)) as T
}
