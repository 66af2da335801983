package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class ChatsTabChatsTabClosure1x4x1x1x6x1x3x1(
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    /**
     * Dismisses the DM context menu by clearing which DM it belongs to.
     */
    override fun invoke() { menuFor.value = null }
}
