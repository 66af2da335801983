/*
 * Adapts the sidebar view model's showConversation into a one-argument callback and passes the
 * chosen ConversationRef through unchanged.
 */
package com.fenraro.app.feature.shell

import com.fenraro.app.feature.sidebar.ChannelListViewModel
import com.fenraro.app.feature.sidebar.ConversationRef

private class ChannelShowAction(
    private val vm: ChannelListViewModel,
) : (ConversationRef) -> Unit {
    override fun invoke(conversation: ConversationRef) = vm.showConversation(conversation)
}
