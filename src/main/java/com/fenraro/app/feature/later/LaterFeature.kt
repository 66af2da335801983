/*
 * Registers the Later area as a workspace-menu entry and renders its screen. Content builds a
 * per-user LaterViewModel from the container's API client, disk cache and account-scope provider,
 * then passes it with the context and back callback to LaterScreen.
 */
package com.fenraro.app.feature.later

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/**
 * Later feature area: shows the user's saved items through LaterViewModel.
 */
object LaterFeature : FeatureArea {

    override val id = "later"
    override val title = "Later"
    override val glyph = "🔖"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 30

    /**
     * The account-scope lambda is remembered per context, and the scope itself is only looked up
     * when that lambda is called.
     */
    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        // Keyed per account so each user gets its own ViewModel instance.
        val vm: LaterViewModel = viewModel(
            key = "later-${context.user.id}",
            factory = LaterViewModel.factory(
                api = context.container.apiClient,
                cache = context.container.diskCache,
                accountScope = remember(context) { { context.container.accountScope(context.user.id) } },
            ),
        )
        LaterScreen(vm = vm, context = context, onBack = onBack)
    }
}
