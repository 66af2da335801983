/*
 * Reloads apps by calling loadApps on the view model passed in.
 */
package com.fenraro.app.feature.apps

internal class RefreshHubApps : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        model.loadApps()
    }
}
