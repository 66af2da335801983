/*
 * Marks an app as pending uninstall by storing it in shared state; nothing is removed here.
 */
package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState

internal class AskUninstallApp(
    private val app: HostedApp,
    private val toUninstall: MutableState<HostedApp?>,
) : () -> Unit {
    override fun invoke() {
        toUninstall.value = app
    }
}
