/*
 * Renders one hosted app in a lazy list as an admin card, handing it callback objects that open
 * the app or its logs, secrets, access and routes, or confirm start, stop, redeploy and uninstall.
 * Every card is disabled while the shared state reports an action in progress.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenraro.app.ui.Confirmation

class AdminAppRow(
    private val items: List<HostedApp>,
    private val state: AppsState,
    private val onOpen: (HostedApp) -> Unit,
    private val vm: AppsViewModel,
    private val confirm: MutableState<Confirmation?>,
    private val toUninstall: MutableState<HostedApp?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The lazy list supplies the index, so it must lie within items.
        val app = items[index]
        val enabled = !state.isPerformingAction
        // Each callback is remembered against the app, so recomposition reuses the same object
        // until the row shows a different app.
        AppAdminCard(
            app,
            enabled,
            remember(onOpen, app) { OpenAdminApp(onOpen, app) },
            remember(app, vm) { ConfirmStartApp(app, vm, confirm) },
            remember(app, vm) { ConfirmStopApp(app, vm, confirm) },
            remember(app, vm) { ConfirmRedeployApp(app, vm, confirm) },
            remember(vm, app) { OpenAppLogs(vm, app) },
            remember(vm, app) { OpenAppSecrets(vm, app) },
            remember(vm, app) { OpenAppAccess(vm, app) },
            remember(vm, app) { OpenAppRoutes(vm, app) },
            remember(app) { AskUninstallApp(app, toUninstall) },
        )
    }
}
