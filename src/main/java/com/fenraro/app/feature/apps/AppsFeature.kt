/*
 * Registers the Apps area in the workspace menu for non-guest users; Content builds an
 * AppsViewModel from the container's API client and passes it to AppsScreen.
 */
package com.fenraro.app.feature.apps

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/**
 * Apps workspace feature, hidden from guests. Its view model is keyed per user and workspace.
 */
object AppsFeature : FeatureArea {
    override val id = "apps"
    override val title = "Apps"
    override val glyph = "▦"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 40

    override fun isAvailable(context: FeatureContext): Boolean = !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        // Keying by user and workspace ids gives each pair its own view model, so switching either
        // does not reuse the previous pair's state.
        val viewModel: AppsViewModel = viewModel(
            key = "apps-${context.user.id}-${context.workspace.id}",
            factory = AppsViewModel.factory(context.container.apiClient),
        )
        AppsScreen(viewModel, context, onBack)
    }
}
