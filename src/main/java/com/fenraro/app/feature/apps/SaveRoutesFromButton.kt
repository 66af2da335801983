package com.fenraro.app.feature.apps

// Saves the routes and closes the editor once the save succeeded.
internal class SaveRoutesFromButton : suspend (AppsViewModel) -> Unit {
    /**
     * Suspending save for the routes editor button; the top-bar variant runs the same steps.
     */
    override suspend fun invoke(
        model: AppsViewModel
    ) {
        // The editor stays open when the save reports failure, so the edits are kept.
        if (model.saveRoutes()) {
            model.closeRoutes()
        }
    }
}
