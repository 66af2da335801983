package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.Reaction
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.stringOrNull
import com.fenraro.app.feature.chat.agent.AgentStep
import com.fenraro.app.feature.chat.voice.VoiceEvent
import com.fenraro.app.feature.chat.voice.VoiceLogic
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

class ChatViewModel(
    private val api: ApiClient,
    private val currentUserId: () -> String,
) : ViewModel() {
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    // Voice events forwarded to the screen while the voice session is listening.
    private val _voiceEvents = Channel<VoiceEvent>(Channel.BUFFERED)
    @Volatile private var voiceListening = false
    private val decryptAttempted = HashSet<String>()  // messages already tried for decryption

    // Realtime delivery acknowledgement and persistence.
    private val delivery = MessageDelivery(this)

    // Highest agent.step sequence number seen so far.
    private var agentStepSeq = 0

    // ---- Messages ----
    suspend fun handleSocketEvent(event: SocketEvent) {
        // Every event is ignored until a channel is open.
        val channelId = currentChannelId ?: return
        val d = event.data
        when (event.type) {
            "workspace.resync" -> {
                // Drop cached decryption, then reload the timeline unless a load or
                // the history view is active.
                resetDecryption()
                // When a load or history view is active, only pending decryption runs so the
                // visible timeline is not replaced.
                if (!_state.value.isLoading && !_state.value.showingHistory) fetchMessages() else decryptPending()
                resumePending(channelId)
            }
            "reaction.add" -> {
                val messageId = d["message_id"].stringOrNull() ?: return
                val rid = d["id"].stringOrNull() ?: return
                val reaction = Reaction(
                    id = rid,
                    messageId = messageId,
                    userId = d["user_id"].stringOrNull() ?: return,
                    emoji = d["emoji"].stringOrNull() ?: return,
                )
                _state.update {
                    it.copy(messages = it.messages.map { m ->
                        if (m.id != messageId) m
                        else m.copy(reactions = m.reactions.orEmpty().let { list ->
                            if (list.any { r -> r.id == reaction.id }) list else list + reaction
                        })
                    })
                }
            }
            "reaction.remove" -> {
                val messageId = d["message_id"].stringOrNull() ?: return
                val userId = d["user_id"].stringOrNull() ?: return
                val emoji = d["emoji"].stringOrNull() ?: return
                _state.update {
                    it.copy(messages = it.messages.map { m ->
                        if (m.id != messageId) m
                        else m.copy(reactions = m.reactions?.filterNot { r -> r.emoji == emoji && r.userId == userId })
                    })
                }
            }
            "message.pins_changed" -> {
                val messageId = d["message_id"].stringOrNull() ?: return
                // Any value other than the JSON primitive true, including a missing field, counts
                // as unpinned.
                val pinned = (d["pinned"] as? JsonPrimitive)?.content == "true"
                applyPinChange(messageId, pinned)
                // Pins are refetched only when pinning and only if a pin list has already been
                // loaded.
                if (pinned && _state.value.pins != null) workScope.launch { fetchPins() }
            }
            "message.update" -> {
                val m = decodeMessage(event) ?: return
                // Either the decoded channel or the event's channel may match, so a message is
                // accepted when only one of them carries this channel's id.
                if (m.channelId != channelId && event.channelId != channelId) return
                // Dropping the cached decryption for this id makes the edited content be shown as
                // sent until decryptPending runs again.
                _state.update { it.copy(messages = it.messages.map { existing -> if (existing.id == m.id) m else existing }, decrypted = it.decrypted - m.id) }
                updateAgentThinkingState()
                // Clearing the attempt marker lets decryptPending retry this message after an
                // edit; without it the edited ciphertext would stay undecrypted.
                if (m.encrypted == true) { decryptAttempted.remove(m.id); workScope.launch { decryptPending() } }
                // Forward voice events while the voice session is listening.
                if (voiceListening) VoiceLogic.events(event.data).forEach { _voiceEvents.trySend(it) }
            }
            "message.delete" -> {
                val messageId = d["id"].stringOrNull() ?: return
                _state.update { it.copy(messages = it.messages.filterNot { m -> m.id == messageId }) }
            }
            "message.new" -> {
                val m = decodeMessage(event) ?: return
                if (m.channelId != channelId && event.channelId != channelId) return
                // Returning here skips typing, thinking-state and read-marking updates for
                // replies.
                if (m.parentId != null) {
                    // Replies are acknowledged and persisted but not appended to the
                    // channel timeline; onReply handles them.
                    delivery.acknowledgeAndPersist(m)
                    onReply(m)
                    return
                }
                delivery.acknowledgeAndPersist(m)
                val senderId = m.user?.id
                if (senderId != null) typing.onStopTyping(channelId, senderId)
                val isLocalSender = senderId != null && senderId == currentUserId()
                _state.update { current ->
                    if (current.messages.any { it.id == m.id }) return@update current
                    when {
                        // While history is shown the message is not appended to the timeline; it
                        // is only recorded as received and atBottom is cleared.
                        current.showingHistory -> current.copy(reading = current.reading.copy(atBottom = false).received(listOf(m.id)))
                        // The local user's own message is appended without being recorded as
                        // received in the reading state.
                        isLocalSender -> current.copy(messages = current.messages + m)
                        else -> current.copy(messages = current.messages + m, reading = current.reading.received(listOf(m.id)))
                    }
                }
                updateAgentThinkingState()
                if (m.encrypted == true) workScope.launch { decryptPending() }
                // Mark the channel read on the server right away.
                workScope.launch {
                    // Failures are swallowed so a failed mark-read never affects message handling.
                    runCatching { api.send("POST", "/channels/$channelId/mark-read/") }
                }
            }
            "agent.step" -> {
                val id = d["id"].stringOrNull() ?: return
                // Frames for another channel only count if they belong to a message shown here.
                if (event.channelId != channelId && _state.value.messages.none { it.id == id }) return
                val seq = (d["seq"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                // A positive seq no newer than the highest seen is dropped as a replay; a seq of 0
                // or a missing/unparseable seq always passes and never moves agentStepSeq.
                // Example: after seq 7, frames 5 and 7 are ignored, 8 is applied.
                if (seq > 0 && seq <= agentStepSeq) return  // stale/replayed frame
                if (seq > 0) agentStepSeq = seq
                val agentWorking = (d["agent_working"] as? JsonPrimitive)?.content == "true"
                val stepsJson = d["agent_steps"]
                val steps = stepsJson?.let { AgentStep.decode(it) }
                val streamContent = d["streaming_content"].stringOrNull()
                _state.update {
                    // A frame without agent_steps keeps the previous steps.
                    val nextSteps = steps ?: it.agentSteps
                    it.copy(
                        isAgentThinking = it.isAgentThinking || agentWorking,
                        agentSteps = nextSteps,
                        streaming = if (streamContent.isNullOrEmpty()) it.streaming - id else it.streaming + (id to streamContent),
                    )
                }
            }
            "typing", "stop_typing" -> {
                // The payload's channel and user take precedence over the event envelope; the
                // event is ignored if neither supplies one.
                val channel = d["channel_id"].stringOrNull() ?: event.channelId ?: return
                val user = d["user_id"].stringOrNull() ?: event.userId ?: return
                if (event.type == "typing") typing.onTyping(channel, user) else typing.onStopTyping(channel, user)
            }
        }
    }
}
