/*
 * Opens ch through env.open with a ConversationRef of its id, name and false, without the fourth
 * true argument that OpenPrivateChannel passes.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.Channel

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class OpenPublicChannel(
    private val env: SidebarEnv,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() = env.open(ConversationRef(ch.id, ch.name, false))
}
