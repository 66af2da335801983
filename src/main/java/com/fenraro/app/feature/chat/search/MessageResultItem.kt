/*
 * Renders one message search result, picked by index, as a row labelled with its conversation's
 * title. The row's open action is remembered, so it is rebuilt only when one of its keys changes.
 * When run, it first reports the jump target and then opens that message's conversation for the
 * current user.
 */
package com.fenraro.app.feature.chat.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenraro.app.feature.registry.FeatureContext

class MessageResultItem(
    private val items: List<MessageSearchResult>,
    private val viewModel: SearchViewModel,
    private val context: FeatureContext,
    private val onJump: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val it = items[index]
            val channel = viewModel.conversationRef(it.message.channelId, context.user.id).title
            val open = remember(onJump, it, context, viewModel) {
                    fun() {
                        // A reply jumps to its parent message, and a message with no parent jumps
                        // to itself.
                        onJump(it.message.parentId ?: it.message.id)
                        context.openConversation(viewModel.conversationRef(it.message.channelId, context.user.id))
                    }
            }
            MessageResultRow(it, channel, open)
    }
}
