/*
 * Opens a stop prompt by storing a Confirmation in shared state; the app is stopped only when
 * StopApp runs on confirm.
 */
package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState

import com.fenraro.app.ui.Confirmation

internal class ConfirmStopApp(
    private val app: HostedApp,
    private val vm: AppsViewModel,
    private val confirm: MutableState<Confirmation?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value =
            Confirmation(
                title = "Stop ${app.displayName}?",
                text = "The app goes offline for everyone until it's started again.",
                confirmLabel = "Stop",
                destructive = true,
                onConfirm = StopApp(vm, app),
            )
    }
}
