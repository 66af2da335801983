/*
 * A callback that asks the view model to open routes for this app's id.
 */
package com.fenraro.app.feature.apps

internal class OpenAppRoutes(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : () -> Unit {
    override fun invoke() {
        vm.openRoutes(app.id)
    }
}
