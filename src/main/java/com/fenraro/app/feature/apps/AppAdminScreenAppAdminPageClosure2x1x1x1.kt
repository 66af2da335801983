package com.fenraro.app.feature.apps

internal class AppAdminScreenAppAdminPageClosure2x1x1x1 : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        // Reloads the app list each time this closure runs.
        model.loadApps()
    }
}
