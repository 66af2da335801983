/*
 * Click action that, when invoked, passes its feature area to the sidebar environment's
 * onOpenFeature callback.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.feature.registry.FeatureArea

internal class WorkspaceTabOpenFeature(
    private val env: SidebarEnv,
    private val area: FeatureArea,
) : () -> Unit {
    override fun invoke() {
        env.onOpenFeature.invoke(
            area
        )
    }
}
