package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState

/**
 * Suspending install action; a failed install leaves the dialog open for another try.
 */
internal class InstallAppAndCloseDialog(
    private val type: String,
    private val sub: String,
    private val installOpen: MutableState<Boolean>,
) : suspend (AppsViewModel) -> Unit {
    /**
     * install reports success as a Boolean. type and sub are captured when the handler is built,
     * not read at click time.
     */
    override suspend fun invoke(model: AppsViewModel) {
        // Close the install dialog only when the install succeeded
        if (model.install(type, sub)) installOpen.value = false
    }
}
