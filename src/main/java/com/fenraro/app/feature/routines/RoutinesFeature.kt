package com.fenraro.app.feature.routines

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/** The workspace's routines (scheduled, channel-event and webhook agent runs), hidden from guests. */
object RoutinesFeature : FeatureArea {
    override val id = "routines"
    override val title = "Routines"
    override val glyph = "↻"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 70

    override fun isAvailable(context: FeatureContext): Boolean = !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onClose: () -> Unit) {
        // Keyed by user and workspace, so neither switch shows another pair's routines.
        val viewModel: RoutinesViewModel = viewModel(
            key = "routines-${context.user.id}-${context.workspace.id}",
            factory = RoutinesViewModel.factory(context.container.apiClient, context.workspace.id),
        )
        RoutinesScreen(viewModel, onClose)
    }
}
