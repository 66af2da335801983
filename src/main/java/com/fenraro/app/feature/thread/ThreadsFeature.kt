package com.fenraro.app.feature.thread

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/**
 * Threads hub as a feature area surfaced by the workspace menu. It reaches host services
 * through [FeatureContext] only; [ThreadsHubViewModel] is built here with
 * [ThreadsHubViewModel.factory] from the context's API client.
 */
object ThreadsFeature : FeatureArea {
    /**
     * Stable identifier for this area; the view model key below is built from "threads-" plus the
     * user id, not from this value.
     */
    override val id = "threads"
    override val title = "Threads"
    override val glyph = "💬"
    override val placement = Placement.WORKSPACE_MENU
    /**
     * Sort position within the workspace menu placement.
     */
    override val order = 20

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        // Keyed per user so each signed-in user gets their own view model instance.
        val vm: ThreadsHubViewModel = viewModel(
            key = "threads-${context.user.id}",
            factory = ThreadsHubViewModel.factory(context.container.apiClient),
        )
        // The screen receives the same context, so it reaches host services only through it.
        ThreadsHubScreen(
            vm = vm,
            context = context,
            onBack = onBack,
        )
    }
}
