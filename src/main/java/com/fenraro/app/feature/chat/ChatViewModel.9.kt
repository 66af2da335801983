package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ChatViewModel(private val api: ApiClient) : ViewModel() {
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    // ── Pinning ───────────────────────────────────────────────────────────────

    /**
     * Pin or unpin a message (`pinned` true → PUT, false → DELETE
     * /messages/{id}/pin), then apply the change locally. When pinning while
     * the channel's pins are loaded, the pins are fetched again.
     */
    suspend fun setPinned(id: String, pinned: Boolean) {
        try {
            val method = if (pinned) "PUT" else "DELETE"
            api.send(method, "/messages/$id/pin")
            // Local state changes only after the request succeeds; a thrown ApiException skips it
            // and sets the error instead.
            applyPinChange(id, pinned)
            // Unpin is applied locally without a refetch; pinning refetches because the local
            // change only adds the id, and the server's pin entry is needed to show it in the
            // loaded list.
            if (pinned && _state.value.pins != null) fetchPins()
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
        }
    }

    /** Fire [setPinned] in the background. */
    fun setPinnedAsync(id: String, pinned: Boolean) {
        // The launched call handles its own ApiException, so failures surface through state rather
        // than the scope.
        getWorkScope().launch { setPinned(id, pinned) }
    }

    /** Update the pinned-id set and, on unpin, drop the message from the loaded pins. */
    private fun applyPinChange(id: String, pinned: Boolean) {
        _state.update {
            it.copy(
                pinnedIds = if (pinned) it.pinnedIds + id else it.pinnedIds - id,
                pins = if (!pinned) it.pins?.filterNot { p -> p.message.id == id } else it.pins,
            )
        }
    }

    /**
     * GET /channels/{channelId}/pins — fetch the current channel's pinned
     * messages and keep [ChatState.pinnedIds] in sync with them. On failure the
     * pins fall back to an empty list if none were loaded yet.
     */
    suspend fun fetchPins() {
        // With no current channel there is nothing to fetch, and state stays untouched.
        val cid = getCurrentChannelId() ?: return
        try {
            val pins = api.request(
                "GET",
                "/channels/$cid/pins",
                PinsResponse.serializer(),
            ).pins
            _state.update {
                // Drop if the active channel changed mid-flight.
                if (it.channelId != cid) it
                else it.copy(pins = pins, pinnedIds = pins.map { p -> p.message.id }.toSet())
            }
        } catch (e: ApiException) {
            _state.update {
                // On failure keep already-loaded pins; only a never-loaded (null) list becomes
                // empty, so the pins view leaves its unloaded state instead of waiting forever.
                if (it.channelId != cid) it else it.copy(pins = it.pins ?: emptyList())
            }
        }
    }

    /** Background pins refresh. */
    fun fetchPinsAsync() {
        getWorkScope().launch { fetchPins() }
    }

    // ── Forward-to-channel ───────────────────────────────────────────────────

    /**
     * Forward a message into another channel with an optional comment (POST
     * /messages/{id}/forward, body {channel_ids:[id], comment}). Returns true
     * when the server reports at least one forwarded copy; otherwise an error
     * is set on the state and false is returned.
     */
    suspend fun forwardMessage(
        messageId: String,
        toChannelId: String,
        comment: String = "",
    ): Boolean {
        val body = buildJsonObject {
            // The endpoint takes a list of targets; this call always sends exactly one.
            put("channel_ids", JsonArray(listOf(JsonPrimitive(toChannelId))))
            // The comment is sent trimmed, so an all-whitespace comment goes out as an empty
            // string.
            put("comment", JsonPrimitive(comment.trim()))
        }
        return try {
            val resp = api.request(
                "POST",
                "/messages/$messageId/forward",
                ForwardResponse.serializer(),
                body,
            )
            // An empty forwarded list means the server accepted the call but made no copy, so it
            // counts as failure.
            val ok = resp.forwarded.isNotEmpty()
            if (ok) {
                _state.update { it.copy(forwardedMessage = "Forwarded") }
            } else {
                _state.update { it.copy(error = "Could not forward the message to that conversation.") }
            }
            ok
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
            false
        }
    }

    /** Fire [forwardMessage] into [toChannelId] in the background. */
    fun forwardMessageAsync(messageId: String, toChannelId: String, comment: String) {
        getWorkScope().launch { forwardMessage(messageId, toChannelId, comment) }
    }
}
