/*
 * Stops its app by id through a block passed to vm.launch.
 */
package com.fenraro.app.feature.apps

internal class StopApp(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : Function0<Unit> {
    override fun invoke() {
        vm.launch { stop(app.id) }
    }
}
