/*
 * Opens a redeploy prompt by storing a Confirmation in shared state; the redeploy itself runs only
 * from its onConfirm callback.
 */
package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState

import com.fenraro.app.ui.Confirmation

internal class ConfirmRedeployApp(
    private val app: HostedApp,
    private val vm: AppsViewModel,
    private val confirm: MutableState<Confirmation?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value =
            Confirmation(
                title = "Redeploy ${app.displayName}?",
                text = "The app restarts with its current build; it may be briefly unavailable.",
                confirmLabel = "Redeploy",
                onConfirm = { vm.launch { redeploy(app.id) } },
            )
    }
}
