/*
 * Opens ch through env.open with a ConversationRef of its id and name, plus false and then true;
 * that extra true is the only difference from OpenPublicChannel.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.Channel

@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class OpenPrivateChannel(
    private val env: SidebarEnv,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() = env.open(ConversationRef(ch.id, ch.name, false, true))
}
