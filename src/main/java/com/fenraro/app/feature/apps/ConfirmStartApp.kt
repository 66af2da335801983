/*
 * Asks before starting an app by storing a confirmation request in shared state.
 */
package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState
import com.fenraro.app.ui.Confirmation

internal class ConfirmStartApp(
    private val app: HostedApp,
    private val vm: AppsViewModel,
    private val confirm: MutableState<Confirmation?>,
) : Function0<Unit> {
    override fun invoke() {
        confirm.value = Confirmation(
            "Start " + app.displayName + "?",
            "The app will be started.",
            "Start",
        ) {
            // Setting the state starts nothing; start is called only from this block.
            vm.launch { start(app.id) }
        }
    }
}
