/*
 * Supplies StudioViewModel instances to the lifecycle library, building a new AppsRepository over
 * the given api client for each one and passing the agent service and branding uploader through.
 */
package com.fenraro.app.feature.studio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.apps.AppsRepository

/** Manual [ViewModelProvider.Factory] for [StudioViewModel]. */
class StudioViewModelFactory internal constructor(
    private val api: ApiClient,
    private val agents: StudioAgentService,
    private val uploader: BrandingUploader,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because create ignores modelClass and returns a StudioViewModel
     * whatever class is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        StudioViewModel(AppsRepository(api), agents, uploader) as T
}
