/*
 * A suspending action that uninstalls the stored app by id through the given view model.
 */
package com.fenraro.app.feature.apps

internal class UninstallApp(
    private val app: HostedApp,
) : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        model.uninstall(app.id)
    }
}
