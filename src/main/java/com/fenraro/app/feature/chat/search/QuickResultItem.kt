/*
 * Renders one quick-search item, picked by index, as a row whose open action runs in a coroutine
 * on the held scope. The action then opens a conversation for the item. Items of type "dm" or
 * "channel" are looked up by their id. Items of type "user" or "agent" first go through openDM
 * with wid, and a null result opens nothing. An item of any other type does nothing.
 */
package com.fenraro.app.feature.chat.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.sidebar.ConversationRef

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class QuickResultItem(
    private val items: List<QuickSearchItem>,
    private val scope: CoroutineScope,
    private val context: FeatureContext,
    private val viewModel: SearchViewModel,
    private val wid: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val it = items[index]
            // this.scope names the CoroutineScope field, because the LazyItemScope parameter
            // shadows it. The action is rebuilt only when one of these keys changes.
            val open = remember(this.scope, it, context, viewModel, wid) {
                    fun() {
                        this.scope.launch {
                            // When the title is replaced, isDM is taken from the item's type. A DM
                            // whose title is blank falls back to the item's name.
                            when (it.type) {
                                "dm", "channel" -> {
                                    val ref = viewModel.conversationRef(it.id, context.user.id)
                                    // Unknown conversations get the item's own name as title
                                    context.openConversation(
                                        if (ref.title == "Conversation")
                                            ref.copy(title = it.name, isDM = it.type == "dm")
                                        else
                                            ref
                                    )
                                }
                                "user", "agent" -> viewModel.openDM(wid, it.id)?.let { dm ->
                                    context.openConversation(
                                        ConversationRef(
                                            id = dm.id,
                                            title = dm.title(context.user.id).ifBlank { it.name },
                                            isDM = true
                                        )
                                    )
                                }
                            }
                        }
                    }
            }
            QuickRow(it, open)
    }
}
