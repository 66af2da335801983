/*
 * Registers the connectors page as an entry in the workspace menu for signed-in users who are not
 * guests. It renders the page by creating a view model for the current user and workspace and
 * passing it to the connectors screen.
 */
package com.fenraro.app.feature.connectors

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/**
 * The connectors area as a workspace-menu leaf feature, available to any
 * signed-in (non-guest) user.
 */
object ConnectorsFeature : FeatureArea {
    override val id = "connectors"
    override val title = "Connectors"
    override val glyph = "🔌"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 60

    override fun isAvailable(context: FeatureContext): Boolean =
        !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        // The key includes both the user id and the workspace id. Switching either one creates a
        // separate view model, so the screen never shows the previous account's or workspace's
        // state.
        val viewModel: ConnectorsViewModel = viewModel(
            key = "connectors-${context.user.id}-${context.workspace.id}",
            factory = ConnectorsViewModel.factory(context.container.apiClient),
        )
        ConnectorsScreen(viewModel = viewModel, context = context, onBack = onBack)
    }
}
