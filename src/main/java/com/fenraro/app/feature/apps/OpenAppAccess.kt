/*
 * A callback that asks the view model to open access for this app's id.
 */
package com.fenraro.app.feature.apps

internal class OpenAppAccess(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : () -> Unit {
    override fun invoke() {
        vm.openAccess(app.id)
    }
}
