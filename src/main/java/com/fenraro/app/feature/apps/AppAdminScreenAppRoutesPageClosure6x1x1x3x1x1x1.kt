package com.fenraro.app.feature.apps

// Saves the routes and closes the editor once the save succeeded.
internal class AppAdminScreenAppRoutesPageClosure6x1x1x3x1x1x1 : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(
        model: AppsViewModel
    ) {
        // The editor stays open when the save reports failure, so the edits are kept.
        if (model.saveRoutes()) {
            model.closeRoutes()
        }
    }
}
