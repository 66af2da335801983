/*
 * A callback that asks the view model to open logs for this app's id.
 */
package com.fenraro.app.feature.apps

internal class OpenAppLogs(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : () -> Unit {
    override fun invoke() {
        vm.openLogs(app.id)
    }
}
