package com.fenraro.app.feature.huddle

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Huddle chat state: history pagination, confirmed sends, live receive and reactions. Sends are posted over REST and only broadcast via the caller's callback once the server has confirmed them. The clock is injectable through [now]. */
class HuddleConversation(
    private val api: ApiClient,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(HuddleConversationState())
    val state: StateFlow<HuddleConversationState> = _state.asStateFlow()

    // Monotonic generation invalidates suspended IO after a session switch/close.
    private var generation: Int = 0

    /** Resets per-session state. */
    fun reset(sessionId: String? = null) {
        generation += 1
        _state.value = HuddleConversationState(sessionId = sessionId)
    }

    fun setOpen(open: Boolean) = _state.update { it.copy(isOpen = open, unread = if (open) 0 else it.unread) }

    fun clearError() = _state.update { it.copy(error = null) }

    /** Loads the newest history page, or the next older page when [older] is set. */
    suspend fun loadHistory(older: Boolean = false) {
        val sid = _state.value.sessionId ?: return
        // Returns early when no older page remains, where olderPage is zero after the first page
        // has been loaded.
        if (_state.value.isLoading || (older && _state.value.olderPage <= 0)) return
        val gen = generation
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            var page = if (older) _state.value.olderPage else 1
            var latest = loadHistoryPage(sid, page)
            // Checked after every suspension: if reset ran meanwhile, results for the old session
            // are dropped and the finally block leaves the new session's state alone.
            if (gen != generation) return
            // A first load without older asks for page 1 only to learn totalPages, then refetches
            // the last page, so the newest page is treated as the highest page number. With 5
            // pages this reads page 1, then page 5, and olderPage becomes 4.
            if (!older && latest.totalPages > 1) { page = latest.totalPages; latest = loadHistoryPage(sid, page) }
            if (gen != generation) return
            merge(latest.messages)
            _state.update { it.copy(olderPage = max(0, page - 1)) }
        } catch (e: ApiException) {
            if (gen == generation) _state.update { it.copy(error = "Couldn't load huddle chat. Try again.") }
        } finally {
            if (gen == generation) _state.update { it.copy(isLoading = false) }
        }
    }

    private suspend fun loadHistoryPage(sid: String, page: Int) =
        HuddleChatPage.parse(api.send("GET", "/realtime/huddles/$sid/messages?page=$page&limit=100"))

    /** Merges history into the current messages, replacing live echoes with the same sender and content. */
    internal fun merge(history: List<HuddleChatMessage>) {
        _state.update { current ->
            val out = current.messages.toMutableList()
            for (m in history) {
                if (out.any { it.id == m.id }) continue
                // A live message without a server id gets a "live-" id; a history copy from the
                // same sender with identical content within 10 seconds replaces it instead of
                // being shown twice.
                val echoIndex = out.indexOfFirst { e ->
                    e.id.startsWith("live-") && e.senderId == m.senderId && e.content == m.content &&
                        abs(e.timestampMillis - m.timestampMillis) < 10_000
                }
                if (echoIndex >= 0) out[echoIndex] = m else out.add(m)
            }
            // Ordering is by timestamp, so message order does not depend on the id format; the
            // sort is stable, so messages with equal timestamps keep their existing order.
            current.copy(messages = out.sortedWith(HuddleChatMessageTimestampComparator()))
        }
    }

    /** Pessimistic: REST persists, then the confirmed message is merged and broadcast. @return true on confirmed save. */
    suspend fun send(text: String, broadcast: suspend (HuddleRoomPacket) -> Unit): Boolean {
        val trimmed = text.trim()
        val sid = _state.value.sessionId ?: return false
        // Only one send may be in flight; a second call while isSending is set returns false
        // without posting.
        if (trimmed.isEmpty() || trimmed.length > MAX_LENGTH || _state.value.isSending) return false
        val gen = generation
        _state.update { it.copy(isSending = true, error = null) }
        return try {
            val saved = api.request(
                "POST", "/realtime/huddles/$sid/messages/send", HuddleChatMessage.serializer(),
                buildJsonObject { put("content", JsonPrimitive(trimmed)); put("message_type", JsonPrimitive("text")) },
            ).copy(receivedAtMillis = now())
            if (gen != generation) return false
            merge(listOf(saved))
            // Persistence already succeeded; a relay/broadcast outage must not pretend the send failed.
            try {
                broadcast(HuddleRoomPacket(
                    type = "huddle_chat", id = saved.id, senderId = saved.senderId, senderName = saved.senderName,
                    content = trimmed, messageType = "text", timestamp = saved.timestampMillis.toDouble(),
                ))
            } catch (e: Exception) {
                if (gen == generation) _state.update {
                    it.copy(error = "Message saved. Live delivery was interrupted; others can refresh chat to see it.")
                }
            }
            // A send that was confirmed but overtaken by reset still returns false, since the
            // message belongs to a session that is no longer shown.
            gen == generation
        } catch (e: ApiException) {
            if (gen == generation) _state.update {
                it.copy(error = "Couldn't confirm delivery. Refresh chat before sending again.")
            }
            false
        } finally {
            if (gen == generation) _state.update { it.copy(isSending = false) }
        }
    }

    /** Auth-derived sender fields come from the caller (the inbound envelope never supplies or overrides them). */
    fun receive(packet: HuddleRoomPacket, senderId: String, senderName: String) {
        val ts = now()
        when (packet.type) {
            "huddle_reaction" -> {
                val emoji = packet.emoji ?: return
                if (REACTIONS.none { it.first == emoji }) return // reject unknown reactions
                _state.update {
                    // Expired reactions are dropped and at most five kept before adding, so the
                    // list never exceeds six entries.
                    val pruned = it.reactions.filter { r -> ts - r.receivedAtMillis < REACTION_TTL_MS }.takeLast(5)
                    it.copy(reactions = pruned + HuddleReaction(UUID.randomUUID().toString(), emoji, senderName, ts))
                }
            }
            "huddle_chat" -> {
                if (_state.value.sessionId == null) return
                // The inbound limit of 10,000 characters is looser than MAX_LENGTH, so messages
                // longer than the local send limit can still be received.
                val content = packet.content?.takeIf { it.isNotEmpty() && it.length <= 10_000 } ?: return
                // Packets without an id cannot be deduplicated against each other, so each one is
                // appended as a new live message.
                val id = packet.id ?: "live-${UUID.randomUUID()}"
                _state.update { current ->
                    if (current.messages.any { it.id == id }) return@update current
                    current.copy(
                        messages = current.messages + HuddleChatMessage(id, senderId, senderName, content, null, ts),
                        unread = if (current.isOpen) current.unread else current.unread + 1,
                    )
                }
            }
        }
    }

    /** Prune expired reactions without changing identity when nothing aged out. */
    fun pruneReactions() = _state.update { current ->
        val ts = now()
        val pruned = current.reactions.filter { ts - it.receivedAtMillis < REACTION_TTL_MS }
        // Returning the same instance lets StateFlow skip emitting when nothing expired, so
        // calling this on a timer causes no needless updates.
        if (pruned.size == current.reactions.size) current else current.copy(reactions = pruned)
    }

    companion object {
        const val MAX_LENGTH = 4000
        const val REACTION_TTL_MS = 4000L

        /** Accepted reactions as emoji and label pairs. */
        val REACTIONS: List<Pair<String, String>> = listOf(
            "\uD83D\uDC4D" to "Thumbs up", "\uD83D\uDC4F" to "Clap", "\uD83D\uDE02" to "Laugh",
            "\u2764\uFE0F" to "Heart", "\uD83C\uDF89" to "Celebrate", "\uD83D\uDD25" to "Fire",
            "\uD83D\uDC40" to "Eyes", "\uD83E\uDD14" to "Thinking", "\uD83D\uDCAF" to "100",
            "\u2705" to "Check", "\uD83D\uDE2E" to "Surprised", "\uD83D\uDC4B" to "Wave",
        )
    }
}
