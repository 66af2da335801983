package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.MessagesResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.getUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    private val api = ApiClient
    private val delivery = MessageDelivery()

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    // Bumped on every fetch; a response is applied only if no newer fetch has started.
    private var fetchGeneration = 0
    private var networkLoaded = false

    suspend fun fetchMessages(around: String? = null) {
        val channelId = getCurrentChannelId() ?: return
        // Taken before the request so any fetch started during the await makes this one stale.
        val gen = ++fetchGeneration
        val previousIds = _state.value.messages
            .map { it.id }.toSet()

        _state.update { it.copy(loading = true, error = null) }
        try {
            val aroundParam = around?.let { "&around=${encodePathSegment(it)}" } ?: ""
            val queryParams = "limit=50&offset=0$aroundParam"
            val response: MessagesResponse = api.request(
                method = "GET",
                path = "/channels/$channelId/messages?$queryParams",
                serializer = MessagesResponse.serializer(),
            )
            // A newer fetch started while this one was in flight, so its result wins and this one
            // is dropped without acknowledging or persisting.
            if (gen != fetchGeneration) return

            for (msg in response.messages) {
                delivery.acknowledgeAndPersist(msg)
            }

            _state.update { current ->
                val serverIds = response.messages.map { it.id }.toSet()
                // Messages that appeared locally while the request was in flight and are not in the page.
                val unacked = if (around != null) emptyList<Message>()
                else { current.messages.filter { it.id !in previousIds && it.id !in serverIds } }
                // Backfill applies only to a plain refresh after an earlier network load while not
                // viewing history, so older messages already scrolled in stay in front of the
                // newest page.
                val backfill = if (around == null && !current.showingHistory && networkLoaded) {
                    olderThanWindow(current.messages, response.messages)
                } else emptyList()
                current.copy(
                    loading = false,
                    messages = backfill + response.messages + unacked,
                    totalCount = if (backfill.isNotEmpty()) backfill.size + response.messages.size
                                 else (response.offset ?: 0) + response.messages.size,
                    hasMoreMessages = if (backfill.isNotEmpty()) current.hasMoreMessages || response.messages.size >= 50
                                      else response.messages.size >= 50,
                    supportsIdempotentSends = response.supportsIdempotentSends ?: false,
                    showingHistory = around != null,
                )
            }
            networkLoaded = true
            updateAgentThinkingState()
            if (around == null) saveRecent(channelId)
            decryptPending()
        } catch (e: ApiException) {
            if (gen != fetchGeneration) return
            _state.update { it.copy(loading = false, error = e.getUserMessage()) }
        }
    }

    // Already loaded messages that precede the first overlap with the new page and are not part of it.
    private fun olderThanWindow(loaded: List<Message>, page: List<Message>): List<Message> {
        if (loaded.isEmpty() || page.isEmpty()) return emptyList()
        val pageIds = page.map { it.id }.toSet()
        val overlapIdx = loaded.indexOfFirst { it.id in pageIds }
        // Index 0 means the first loaded message is already in the page, so nothing older needs
        // keeping; -1 means no overlap, and keeping the loaded list could splice a disjoint range
        // onto the page.
        if (overlapIdx <= 0) return emptyList()
        return loaded.subList(0, overlapIdx).filter { it.id !in pageIds }
    }

    suspend fun jumpTo(messageId: String) {
        if (_state.value.messages.none { it.id == messageId }) {
            fetchMessages(around = messageId)
            // The around-fetch may have returned without the message, or failed, setting only an
            // error.
            if (_state.value.messages.none { it.id == messageId }) {
                _state.update { it.copy(notice = "This message is no longer available.") }
                return
            }
        }
        _state.update { it.copy(pendingScrollTarget = messageId) }
    }

    fun jumpToAsync(messageId: String) {
        viewModelScope.launch { jumpTo(messageId) }
    }
}
