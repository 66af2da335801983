/*
 * Registers the studio area for the workspace menu, hidden from guests, and builds two view models
 * for the current user and workspace before handing both to StudioScreen. The apps view model is
 * created first because the agent service's domain lambda reads its current app list each time the
 * domain is needed.
 */
package com.fenraro.app.feature.studio

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenraro.app.feature.apps.AppsViewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/** nzero Studio. Build apps via AI agent. */
object StudioFeature : FeatureArea {
    override val id = "studio"
    override val title = "Studio"
    override val glyph = "🏗"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 45

    /**
     * Availability depends only on the guest flag, so any signed-in non-guest user gets this area.
     */
    override fun isAvailable(context: FeatureContext) = !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        // The view model keys below include the user and workspace ids, so switching either one
        // gets separate instances instead of reusing the previous one's state.
        val container = context.container

        // AppsViewModel for the studio's app list.
        val appsVm: AppsViewModel = viewModel(
            key = "studio-apps-${context.user.id}-${context.workspace.id}",
            factory = AppsViewModel.factory(container.apiClient),
        )

        // StudioViewModel — its agent service resolves the apps domain from
        // the current apps list, and branding uploads go through the
        // container's MediaAuth.
        val studioVm: StudioViewModel = viewModel(
            key = "studio-${context.user.id}-${context.workspace.id}",
            factory = StudioViewModel.factory(
                api = container.apiClient,
                agents = StudioAgentService(
                    api = container.apiClient,
                    store = container.prefs,
                    userId = context.user.id,
                    appsDomain = {
                        StudioAgentService.appsDomain(
                            serverDomain = container.serverConfig.domain,
                            apps = appsVm.state.value.apps,
                        )
                    },
                ),
                uploader = MediaAuthBrandingUploader(
                    media = container.mediaAuth,
                    apiBase = { container.serverConfig.apiBaseUrl },
                ),
            ),
        )

        // The screen receives both view models along with the context and back callback; no
        // further setup is done here.
        StudioScreen(
            vm = studioVm,
            appsVm = appsVm,
            context = context,
            onBack = onBack,
        )
    }
}
