/*
 * Marks dm's menu as open by storing dm.id in menuFor; CloseDMMenu and the DMMenuItems clicks set
 * it back to null.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState

import com.fenraro.app.core.model.DMChannel

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class OpenDMMenu(
    private val dm: DMChannel,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { menuFor.value = dm.id }
}
