/*
 * Click handler that opens a direct message with one member. It marks the member busy, creates the
 * DM in the env scope, then closes and navigates to it.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.launch

internal class OpenDMWithMember(
    private val member: WorkspaceMember,
    private val env: SidebarEnv,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val onClose: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // While any DM creation is running, for this or another member, further clicks do nothing.
        if (busy.value != null) {
            return
        }
        // busy holds the id of the member being processed; null means idle.
        busy.value = member.userId
        error.value = null
        env.scope.launch {
            try {
                val ch = env.vm.createDM(env.workspace.id, listOf(member.userId))
                onClose()
                env.openDM(ch)
            } catch (e: ApiException) {
                error.value = e.userMessage
            } finally {
                // Cleared on every outcome, so later clicks are accepted again.
                busy.value = null
            }
        }
    }
}
