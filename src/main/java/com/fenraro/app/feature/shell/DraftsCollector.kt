/*
 * Bridges a flow of draft key sets into the sidebar's draft markers.
 */
package com.fenraro.app.feature.shell

import com.fenraro.app.feature.chat.compose.DraftStore
import com.fenraro.app.feature.sidebar.ChannelListViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors the conversations that have drafts onto the sidebar.
 */
private class DraftsCollector(
    private val vm: ChannelListViewModel,
    private val drafts: DraftStore,
) : FlowCollector<Set<String>> {
    /**
     * DraftStore.conversationIds converts each emitted set, and the result goes straight to
     * setDrafts.
     */
    override suspend fun emit(value: Set<String>) = vm.setDrafts(drafts.conversationIds(value))
}
