/*
 * Adapts the sidebar view model's closeConversation into a no-argument callback.
 */
package com.fenraro.app.feature.shell

import com.fenraro.app.feature.sidebar.ChannelListViewModel

private class ChannelCloseAction(
    private val vm: ChannelListViewModel,
) : () -> Unit {
    override fun invoke() = vm.closeConversation()
}
