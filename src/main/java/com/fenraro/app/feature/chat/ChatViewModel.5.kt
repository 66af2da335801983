package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.MessagesResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String
) : ViewModel() {

    // Bumped whenever a new fetch starts; stale pagination results are dropped.
    private var fetchGeneration = 0

    // ── State ─────────────────────────────────────────────────────────────

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state
    /**
     * Jump to the newest content. While history is being shown, fetch the
     * latest page first, then scroll to the bottom and mark the reading
     * position as having reached the latest message.
     */
    suspend fun jumpToLatest() {
        // History must be replaced by the latest page before scrolling, otherwise the bottom
        // target would point into old content.
        if (_state.value.showingHistory) fetchMessages()
        _state.update { state -> state.copy(scrollTarget = "__latest__", reading = state.reading.reachedLatest()) }
    }

    fun jumpToLatestAsync() {
        viewModelScope.launch { jumpToLatest() }
    }

    /**
     * Clear the scroll target once it has been consumed.
     */
    fun consumeScrollTarget() {
        _state.update {
            it.copy(
                scrollTarget = null
            )
        }
    }

    fun onReadingChanged(isAtLatest: Boolean, anchorMessageId: String?) {
        _state.update { state ->
            val current = state.reading
            val next = when {
                isAtLatest && !state.showingHistory -> {
                    current.reachedLatest().copy(
                        messageId = anchorMessageId
                    )
                }
                else -> {
                    // Keeps the previous message id when no anchor is given, and clears the
                    // at-latest flag.
                    current.copy(anchorMessageId ?: current.messageId, false)
                }
            }
            // Returns the same state when nothing changed, so collectors are not notified.
            if (next == current) state else state.copy(reading = next)
        }
    }

    private suspend fun saveReading(channelId: String, reading: ChatReadingPosition) {
        // Failures are swallowed; a lost reading position is not reported to the user.
        runCatching {
            cache.save(reading, ChatReadingPosition.serializer(), accountScope(), channelId, "reading")
        }
    }

    fun loadMore() { viewModelScope.launch { loadMoreMessages() } }

    suspend fun loadMoreMessages() {
        val current = _state.value
        val channelId = current.channelId ?: return
        // Skips while any load is in flight, so two overlapping requests cannot read the same
        // offset.
        if (!current.hasMoreMessages || current.isLoadingMore || current.isLoading) return

        val generation = fetchGeneration
        _state.update { it.copy(isLoadingMore = true, errorMessage = null) }
        try {
            val response = api.request(
                method = "GET",
                path = "/channels/$channelId/messages?limit=50&offset=${current.offset}",
                decoder = MessagesResponse.serializer()
            )

            // The response can arrive after a newer fetch started; its page would belong to
            // different state, so it is dropped and only the loading flag is cleared, and only if
            // the channel is unchanged.
            if (generation != fetchGeneration) {
                _state.update { state -> if (state.channelId == channelId) state.copy(isLoadingMore = false) else state }
                return
            }

            _state.update {
                // Messages already shown are filtered out so an overlapping page never duplicates
                // entries; older ones go in front.
                val existingIds = it.messages.map { message -> message.id }.toSet()
                val olderUnique = response.messages.filter { message -> message.id !in existingIds }
                it.copy(
                    messages = olderUnique + it.messages,
                    offset = it.offset + response.messages.size,
                    hasMoreMessages = response.messages.size >= 50,
                    isLoadingMore = false
                )
            }
        } catch (_: ApiException) {
            if (generation != fetchGeneration) {
                _state.update { state -> if (state.channelId == channelId) state.copy(isLoadingMore = false) else state }
                return
            }
            _state.update {
                it.copy(
                    isLoadingMore = false,
                    errorMessage = "Could not load older messages. Tap to retry."
                )
            }
        }
    }

}
