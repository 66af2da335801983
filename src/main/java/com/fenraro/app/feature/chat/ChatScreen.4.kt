/*
 * Renders the lower part of the chat screen from shared state: chat state, the socket's connection
 * state and the view model's typing map. The agent strip and the composer write back only through
 * the hoisted MutableState holders. The strip sets agentStripOpen to true. The composer reads
 * editingMessage and clears it when an edit is submitted or cancelled.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.realtime.ConnectionState
import com.fenraro.app.feature.chat.agent.AgentActivityStrip
import com.fenraro.app.feature.chat.agent.agentStatusLabel
import com.fenraro.app.feature.chat.compose.DraftStore
import com.fenraro.app.feature.sidebar.ConversationRef

// Column content of the chat screen: the agent activity strip, the typing indicator and the
// message composer.
@Composable
private fun ChatIndicatorsAndComposer(
    container: AppContainer,
    isAgent: Boolean,
    conversation: ConversationRef,
    viewModel: ChatViewModel,
    draftStore: DraftStore,
    directory: ChatDirectory,
    currentUser: User,
    editingMessage: MutableState<Message?>,
    chatState: State<ChatState>,
    agentStripOpen: MutableState<Boolean>,
    resolveName: (String) -> String?,
) {
    Column {
        val isOnline = rememberIsOnline()
        // Collected with lifecycle awareness, so the value stops updating while the screen's
        // lifecycle is below STARTED.
        val connectionState by container.socket.state.collectAsStateWithLifecycle()
        // A null label hides the strip entirely. Any socket state other than CONNECTED is passed
        // as disconnected.
        agentStatusLabel(
            isAgent = isAgent,
            messages = chatState.value.messages,
            isAgentThinking = chatState.value.isAgentThinking,
            agentSteps = chatState.value.agentSteps,
            isOnline = isOnline,
            isConnected = connectionState == ConnectionState.CONNECTED,
        )?.let { status ->
            AgentActivityStrip(
                agentName = conversation.title,
                status = status,
                steps = chatState.value.agentSteps,
                isThinking = chatState.value.isAgentThinking,
                onClick = {
                    agentStripOpen.value = true
                }
            )
        }
        // A conversation missing from the typing map yields an empty list. Each id resolves
        // through the directory, then resolveName, then "Someone". Sorting gives a fixed order,
        // e.g. names Zoe and Ann render as Ann, Zoe.
        val typingNames = viewModel.typing.typing
            .collectAsStateWithLifecycle().value[conversation.id].orEmpty()
            .map { id -> directory.memberName(id) ?: resolveName(id) ?: "Someone" }
            .sorted()
        TypingIndicator(names = typingNames)

        // Keyed by conversation so the composer state is reset when the conversation changes.
        key(conversation.id) {
            // The edit is started and editingMessage is cleared right away without waiting for the
            // result, so the composer leaves edit mode at once.
            MessageComposer(
                placeholder = "Message ${conversationTitle(conversation)}",
                draftConversationId = conversation.id,
                draftStore = draftStore,
                members = directory.members,
                ownerUserId = currentUser.id,
                onTyping = viewModel::onTyping,
                onSend = { text, files ->
                    viewModel.sendMessage(text, files)
                },
                editingMessage = editingMessage.value,
                onEditMessage = { message, text ->
                    viewModel.editMessageAsync(message.id, text)
                    editingMessage.value = null
                },
                onCancelEdit = {
                    editingMessage.value = null
                },
            )
        }
    }
}
