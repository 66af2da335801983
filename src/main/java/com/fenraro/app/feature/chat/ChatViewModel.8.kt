package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.Reaction
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Holds the chat state and performs message edits, deletions and reactions.
 */
class ChatViewModel(
    private val api: ApiClient,
    private val requestCurrentUserId: () -> String,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatState())
    private val state: StateFlow<ChatState> = _state

    suspend fun addReaction(messageId: String, emoji: String) {
        try {
            val reaction: Reaction = api.request(
                "POST", "/messages/$messageId/reactions",
                Reaction.serializer(), buildJsonObject { put("emoji", JsonPrimitive(emoji)) },
            )
            _state.update { current ->
                current.copy(
                    messages = current.messages.map { m ->
                        if (m.id != messageId) return@map m
                        // A message with null reactions is treated as having none, so the first
                        // reaction creates the list.
                        val existing = m.reactions.orEmpty()
                        // Skip if the same reaction is already present (by id or by emoji and user).
                        if (existing.any {
                                it.id == reaction.id || (it.emoji == reaction.emoji && it.userId == reaction.userId)
                            }
                        ) return@map m
                        m.copy(reactions = existing + reaction)
                    },
                )
            }
        } catch (_: ApiException) {
            // Reaction failures are silently ignored.
        }
    }

    suspend fun removeReaction(messageId: String, emoji: String) {
        // Read before the network call, so a user change during the request does not alter which
        // reactions are filtered out.
        val currentUserId = requestCurrentUserId()
        try {
            // The emoji goes into the path percent-encoded, since it may hold characters that are
            // not valid in a URL path segment.
            api.send("DELETE", "/messages/$messageId/reactions/${encodePathSegment(emoji)}/")
            _state.update { current ->
                current.copy(
                    messages = current.messages.map { m ->
                        if (m.id != messageId) m else m.copy(
                            reactions = m.reactions?.filterNot {
                                // Removes only the caller's own reaction with this emoji; other
                                // users' reactions with the same emoji stay. The user id is read
                                // once before the request.
                                it.emoji == emoji && it.userId == currentUserId
                            },
                        )
                    },
                )
            }
        } catch (_: ApiException) {
            // Removal failures are silently ignored.
        }
    }

    suspend fun editMessage(id: String, content: String): Boolean {
        val text = content.trim()
        // Whitespace-only content is rejected without a request; the trimmed text is what gets
        // sent.
        if (text.isEmpty()) return false
        return try {
            val edited: Message = api.request(
                "PUT", "/messages/$id/",
                Message.serializer(), buildJsonObject { put("content", JsonPrimitive(text)) },
            )
            // Local state changes only after the server accepts the edit, and the whole message is
            // replaced with the server's copy.
            _state.update { current ->
                current.copy(messages = current.messages.map { if (it.id == id) edited else it })
            }
            true
        } catch (e: ApiException) {
            // A failed edit leaves the message unchanged and shows the error, unlike reactions,
            // whose failures are silent.
            _state.update { it.copy(error = e.userMessage) }
            false
        }
    }

    fun editMessageAsync(id: String, content: String) {
        workScope.launch { editMessage(id, content) }
    }

    suspend fun deleteMessage(id: String) {
        try {
            api.send("DELETE", "/messages/$id/")
            // The id is also dropped from pinnedIds so no pin points at a deleted message.
            _state.update { s ->
                s.copy(
                    messages = s.messages.filterNot { it.id == id },
                    pinnedIds = s.pinnedIds - id,
                )
            }
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
        }
    }

    fun deleteMessageAsync(id: String) {
        workScope.launch { deleteMessage(id) }
    }

}
