/*
 * Leaves the DM by passing dm.id to env.vm.leaveDM. It runs as a suspend function that takes a
 * CoroutineScope, because that call suspends.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState

import com.fenraro.app.core.model.DMChannel

import kotlinx.coroutines.CoroutineScope

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class LeaveDM(
    private val env: SidebarEnv,
    private val dm: DMChannel,
    private val leaveError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The String? result is stored as is, so a null result clears any earlier leaveError.
        leaveError.value = env.vm.leaveDM(dm.id)
    }
}
