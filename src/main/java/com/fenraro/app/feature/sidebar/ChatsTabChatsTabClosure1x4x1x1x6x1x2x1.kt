package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.DMChannel

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class ChatsTabChatsTabClosure1x4x1x1x6x1x2x1(
    private val env: SidebarEnv,
    private val dm: DMChannel,
) : () -> Unit {
    /**
     * Opens the DM conversation directly from the DM row.
     */
    override fun invoke() = env.openDM(dm)
}
