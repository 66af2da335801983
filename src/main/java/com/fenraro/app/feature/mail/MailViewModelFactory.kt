package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient
import kotlinx.coroutines.flow.Flow

/** Builds a [MailViewModel] with its own JMAP client for the signed-in user. */
class MailViewModelFactory(
    private val api: ApiClient,
    private val signedInUserId: Flow<String?>,
    private val ownerUserId: String,
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and always builds a MailViewModel with a fresh JmapClient. The
     * cast is unchecked, so requesting another class fails at the caller, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MailViewModel(api, JmapClient(), signedInUserId = signedInUserId, ownerUserId = ownerUserId) as T
}
