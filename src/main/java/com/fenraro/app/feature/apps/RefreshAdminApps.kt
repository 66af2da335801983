/*
 * Suspending action that reloads apps on whichever view model it receives.
 */
package com.fenraro.app.feature.apps

internal class RefreshAdminApps : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        model.loadApps()
    }
}
