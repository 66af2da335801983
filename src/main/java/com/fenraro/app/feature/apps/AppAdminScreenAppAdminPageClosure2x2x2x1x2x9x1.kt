package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState

/**
 * Stores the app as pending uninstall; it is not uninstalled here.
 */
internal class AppAdminScreenAppAdminPageClosure2x2x2x1x2x9x1(
    private val app: HostedApp,
    private val toUninstall: MutableState<HostedApp?>,
) : () -> Unit {
    override fun invoke() {
        toUninstall.value = app
    }
}
