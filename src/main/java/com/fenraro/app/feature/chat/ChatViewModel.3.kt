package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** Chat view model. */
class ChatViewModel(
    private val cache: DiskCache,
    private val socket: ChatSocket,
    private val accountScope: () -> String,
    private val typingThrottle: TypingThrottle,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    // Channels known to be 1:1 DMs.
    private val dmIds = HashSet<String>()

    // Entries already given an automatic decryption attempt; cleared when the channel is unloaded.
    private val decryptAttempted = HashSet<String>()

    // MARK: - History load

    private var networkLoaded = false

    // Generation counter — bumped on channel change and on unload.
    private var fetchGeneration = 0

    // Message to jump to on the next channel load.
    @Volatile
    private var pendingJump: String? = null

    /**
     * Switch to a channel: show its cached recent page, then fetch around a pending jump
     * target or the saved reading position (or the latest page), then the pins.
     */
    suspend fun loadChannel(channelId: String, isDM: Boolean) {
        // Ids are only added here, never removed, so the set keeps every DM seen.
        if (isDM) dmIds.add(channelId)

        // Restore the persisted outbox before anything else; this channel's undelivered
        // messages are resumed at the end of the load.
        restoreOutbox()

        // Reloading the channel already shown skips the reset, the cached paint and the
        // saved-position restore, and only resubscribes and refetches.
        val previous = getCurrentChannelId()
        val sameChannel = previous == channelId
        if (!sameChannel) {
            previous?.let {
                typingThrottle.stop()
                socket.unsubscribe(it)
            }
            // Bumped together with the reset below so that work started for the previous channel
            // can be told apart by its generation.
            fetchGeneration++
            // Reset to a fresh state for the new channel.
            _state.value = ChatState(channelId = channelId)
            networkLoaded = false
            resetDecryption()

            // Paint the cached recent page immediately, unless messages are already shown
            // for this channel.
            val cached = cache.load(MESSAGE_LIST, accountScope(), channelId, "recent")
            if (cached != null) {
                // The channel id and emptiness are re-checked inside the update, so a later switch
                // or messages that have already arrived are never overwritten by the cached page.
                _state.update { current ->
                    if (current.channelId == channelId && current.messages.isEmpty()) {
                        current.copy(messages = cached)
                    } else {
                        current
                    }
                }
            }
        }
        socket.subscribe(channelId)

        // A pending jump target wins: fetch the window around it instead of restoring the
        // saved position or pulling the latest page.
        val jump = pendingJump
        if (jump != null) {
            // Cleared before fetching so the target is used once, even if the fetch fails.
            pendingJump = null
            fetchMessages(around = jump)
            // Reveal the target if it landed; otherwise fall back to the latest page.
            if (_state.value.messages.any { it.id == jump }) {
                _state.update { it.copy(revealAnchorId = jump) }
            } else {
                fetchMessages(around = null)
            }
        } else {
            // Load the saved reading position from disk on a channel change; a failed read
            // counts as none.
            val restored: ChatReadingPosition? =
                if (!sameChannel) runCatching {
                    cache.load(ChatReadingPosition.serializer(), accountScope(), channelId, "reading")
                }.getOrNull() else null

            // Positions at the latest message or without a message id are not restored; the latest
            // page already covers them.
            val restorable = restored?.takeIf { !it.isAtLatest && it.messageId != null }
            if (restorable != null) {
                // Only the anchor id is reused; the saved offset is dropped.
                _state.update { it.copy(reading = restorable.copy(offset = null)) }
                fetchMessages(around = restorable.messageId)
                // If the fetch failed or the anchor isn't in the fetched window, fall back to
                // the latest page.
                val anchorPresent = state.value.error == null &&
                    state.value.messages.any { it.id == restorable.messageId }
                if (anchorPresent) {
                    _state.update { it.copy(revealAnchorId = restorable.messageId) }
                } else {
                    fetchMessages(around = null)
                }
            } else {
                fetchMessages(around = null)
            }
        }

        fetchPins()
        // Resume this channel's undelivered messages, only if the user is still on it.
        if (getCurrentChannelId() == channelId) resumePending(channelId)
    }

    fun unloadChannel(channelId: String) {
        // An unload for a channel that is no longer current, for example one arriving after a
        // switch, is ignored.
        if (getCurrentChannelId() != channelId) return
        // Captured before the state reset below, because the launched save may run after the state
        // is cleared.
        val finalReading = _state.value.reading
        // Save the reading position in the background.
        getWorkScope().launch { saveReading(channelId, finalReading) }
        typingThrottle.stop()
        socket.unsubscribe(channelId)
        fetchGeneration++
        // Reset to an empty state.
        _state.value = ChatState()
        decryptAttempted.clear()
    }

    /** Refetch the latest page of the current channel, unless a load is already running. */
    fun refresh() {
        // No fetch is started while no channel is loaded or while a load is already running.
        if (getCurrentChannelId() != null && !_state.value.isLoading) {
            viewModelScope.launch { fetchMessages() }
        }
    }

    companion object {
        private val MESSAGE_LIST: KSerializer<List<Message>> = ListSerializer(Message.serializer())
    }
}
