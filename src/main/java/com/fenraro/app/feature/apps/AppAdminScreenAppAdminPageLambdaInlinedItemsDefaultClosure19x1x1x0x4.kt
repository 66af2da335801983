package com.fenraro.app.feature.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenraro.app.ui.Confirmation

class AppAdminScreenAppAdminPageLambdaInlinedItemsDefaultClosure19x1x1x0x4(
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
        // Throws if index is outside items, so the item count given to the list must match
        // items.size.
        val app = items[index]
        // Every button on the card is disabled while any action runs, which blocks overlapping
        // requests.
        val enabled = !state.isPerformingAction
        // Each handler is remembered with app and vm as keys, so it is rebuilt only when those
        // change. confirm and toUninstall are not keys, so a remembered handler keeps the state
        // holders it was first built with.
        AppAdminCard(
            app,
            enabled,
            remember(onOpen, app) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x1x1(onOpen, app) },
            remember(app, vm) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x2x1(app, vm, confirm) },
            remember(app, vm) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x3x1(app, vm, confirm) },
            remember(app, vm) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x4x1(app, vm, confirm) },
            remember(vm, app) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x5x1(vm, app) },
            remember(vm, app) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x6x1(vm, app) },
            remember(vm, app) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x7x1(vm, app) },
            remember(vm, app) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x8x1(vm, app) },
            remember(app) { AppAdminScreenAppAdminPageClosure2x2x2x1x2x9x1(app, toUninstall) },
        )
    }
}
