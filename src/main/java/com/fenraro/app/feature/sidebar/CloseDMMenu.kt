/*
 * Dismisses the open DM menu by setting menuFor to null, undoing what OpenDMMenu stores there.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class CloseDMMenu(
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { menuFor.value = null }
}
