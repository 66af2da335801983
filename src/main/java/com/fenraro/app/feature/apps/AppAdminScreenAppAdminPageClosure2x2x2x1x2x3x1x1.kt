package com.fenraro.app.feature.apps

internal class AppAdminScreenAppAdminPageClosure2x2x2x1x2x3x1x1(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : Function0<Unit> {
    override fun invoke() {
        // Stops immediately, with no confirmation step, unlike start.
        vm.launch { stop(app.id) }
    }
}
