package com.fenraro.app.feature.apps

/** Saves the routes and closes the routes view when saving succeeded. */
internal class SaveRoutesFromTopBar : suspend (AppsViewModel) -> Unit {
    /**
     * Same save-then-close steps as SaveRoutesFromButton, triggered from the top bar.
     */
    override suspend fun invoke(model: AppsViewModel) {
        // The view closes only when saving succeeds. On failure it stays open with the edits
        // intact.
        if (model.saveRoutes()) model.closeRoutes()
    }
}
