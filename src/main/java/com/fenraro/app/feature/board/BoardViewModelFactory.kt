/*
 * Builds the board view model from a shared API client, a disk cache and two lambdas. The lambdas
 * are handed over as is, so the model evaluates the account scope and user id, not this factory.
 */
package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient

/** [BoardViewModel] 을 만드는 팩토리. 네 번째 생성자 인자는 기본값을 쓴다. */
class BoardViewModelFactory internal constructor(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val currentUserId: () -> String?,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked, so any requested class gets a BoardViewModel cast unchecked to
     * T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BoardViewModel(
            api = api,
            cache = cache,
            accountScope = accountScope,
            currentUserId = currentUserId,
        ) as T
}
