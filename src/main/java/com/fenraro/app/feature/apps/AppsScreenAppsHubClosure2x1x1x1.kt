package com.fenraro.app.feature.apps

/**
 * Runs as a suspend block that asks the view model to load its apps.
 */
internal class AppsScreenAppsHubClosure2x1x1x1 : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        model.loadApps()
    }
}
