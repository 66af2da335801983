/*
 * Supplies the lifecycle ViewModelProvider with a ConnectorsViewModel built on the injected
 * ApiClient.
 */
package com.fenraro.app.feature.connectors

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient

class ConnectorsViewModelFactory internal constructor(
    private val api: ApiClient,
) : ViewModelProvider.Factory {
    /**
     * Every requested class gets this same type, cast to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ConnectorsViewModel(api) as T
}
