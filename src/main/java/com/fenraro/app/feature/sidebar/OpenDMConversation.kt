/*
 * Opens the conversation by passing the whole DMChannel, not just its id, to env.openDM each time
 * it is invoked.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.DMChannel

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class OpenDMConversation(
    private val env: SidebarEnv,
    private val dm: DMChannel,
) : () -> Unit {
    override fun invoke() = env.openDM(dm)
}
