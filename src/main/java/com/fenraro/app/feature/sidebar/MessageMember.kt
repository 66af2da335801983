/*
 * Forwards the member's userId to env.messageUser each time it is invoked, and reads or changes no
 * other state.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.WorkspaceMember

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class MessageMember(
    private val env: SidebarEnv,
    private val m: WorkspaceMember,
) : () -> Unit {
    override fun invoke() = env.messageUser(m.userId)
}
