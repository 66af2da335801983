/*
 * Builds a MeetingsViewModel from the stored API client, workspace id and channel predicate for
 * ViewModelProvider.
 */
package com.fenraro.app.feature.huddle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient

class MeetingsViewModelFactory internal constructor(
    private val api: ApiClient,
    private val workspaceId: String,
    private val isWorkspaceChannel: (String) -> Boolean,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never read, so a MeetingsViewModel is returned whatever type is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MeetingsViewModel(api, workspaceId, isWorkspaceChannel = isWorkspaceChannel) as T
}
