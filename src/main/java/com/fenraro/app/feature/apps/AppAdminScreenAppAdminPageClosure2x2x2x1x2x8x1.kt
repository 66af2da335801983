package com.fenraro.app.feature.apps

/**
 * Click handler that opens the routes view for this app's id.
 */
internal class AppAdminScreenAppAdminPageClosure2x2x2x1x2x8x1(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : () -> Unit {
    override fun invoke() {
        vm.openRoutes(app.id)
    }
}
