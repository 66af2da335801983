/*
 * Resumes pending work for one conversation through the chat view model. The online flag is fixed
 * at construction, so when it is false the call does nothing.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.feature.sidebar.ConversationRef
import kotlinx.coroutines.CoroutineScope

internal class ResumePendingWhenOnline(
    private val online: Boolean,
    private val chatVm: ChatViewModel,
    private val conversation: ConversationRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (online) chatVm.resumePending(conversation.id)
    }
}
