/*
 * Builds CreateAgentViewModel from the stored api, workspace id and onCreated.
 */
package com.fenraro.app.feature.sidebar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenraro.app.core.network.ApiClient

/**
 * [ViewModelProvider.Factory] for [CreateAgentViewModel].
 */
class CreateAgentViewModelFactory internal constructor(
    private val api: ApiClient,
    private val workspaceId: String,
    private val onCreated: suspend () -> Unit,
) : ViewModelProvider.Factory {
    /**
     * Returns CreateAgentViewModel whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CreateAgentViewModel(api, workspaceId, onCreated = onCreated) as T
}
