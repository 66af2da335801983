/*
 * Clears the shared menu state so that no agent's overflow menu stays open.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState

// Closes the overflow menu.
internal class CloseAgentMenu(private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
