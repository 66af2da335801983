package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient

/** Builds [ChatViewModel] instances. */
class ChatViewModelFactory internal constructor(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val socket: ChatSocket,
    /** Late-bound mailbox partition, called at use time rather than captured. */
    private val accountScope: () -> String,
    /** Late-bound id of the signed-in account's own user, called at use time rather than captured. */
    private val currentUserId: () -> String?,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because every requested class gets a ChatViewModel; the provider only
     * asks for the class it was registered for. The two lambdas are passed as they are, not
     * evaluated, so each model reads the current account scope and user id on use.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel(api = api, cache = cache, socket = socket, accountScope = accountScope, currentUserId = currentUserId) as T
}
