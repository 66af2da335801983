package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.feature.chat.agent.AgentStep
import com.fenraro.app.feature.chat.agent.isUuid
import com.fenraro.app.feature.chat.e2e.LegacyE2EService
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ChatViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val socket: ChatSocket,
    private val accountScope: () -> String,
    private val currentUserId: () -> String? = { null },
) : ViewModel() {

    companion object {
        fun factory(
            api: ApiClient,
            cache: DiskCache,
            socket: ChatSocket,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory =
            ChatViewModelCompanionFactoryClosure(api, cache, socket, accountScope, currentUserId)

        val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "🎉", "😮", "😢", "🙏", "✅")

        private val MESSAGE_LIST: KSerializer<List<Message>> = ListSerializer(Message.serializer())

        /** URL-encodes a path segment, with spaces as %20 instead of +. */
        fun encodePathSegment(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    var e2e: LegacyE2EService? = null

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /** DM channel ids — only DMs carry E2E ciphertext, so only they're decrypted. */
    private val dmIds = HashSet<String>()

    /** Message ids we've tried to decrypt (incl. unreadable), so we don't re-attempt. */
    private val decryptAttempted = HashSet<String>()

    /** Reply ids already counted toward their parent's reply count. */
    private val countedReplies = HashSet<String>()

    /** Step sequence for the current agent turn. */
    private var agentStepSeq = 0

    /** Forgets past decryption attempts and lets the E2E service retry missing keys. */
    private suspend fun resetDecryption() {
        decryptAttempted.clear()
        // Clearing the attempt set first lets the next decryptPending retry messages whose keys
        // were missing.
        e2e?.retryMissing()
    }

    /** Attempts to decrypt the pending DM ciphertexts of the current channel. */
    suspend fun decryptPending() {
        val e2e = this.e2e ?: return
        val me = currentUserId() ?: return
        val cid = getCurrentChannelId() ?: return
        // Messages outside DM channels are never decrypted, even when flagged as encrypted.
        if (cid !in dmIds) return
        // Skips messages already decrypted into state, so a refetch of the same channel does not
        // decode them again.
        val pending = _state.value.messages.filter { m ->
            m.encrypted == true && m.id !in decryptAttempted && m.id !in _state.value.decrypted
        }
        for (m in pending) {
            // Marked before decrypting, so a message whose decrypt returns null is never retried
            // until resetDecryption clears the set.
            decryptAttempted.add(m.id)
            val plain = e2e.decrypt(cid, m.content, me) ?: continue
            // Drop the result if the user switched channels while we decoded.
            _state.update { s ->
                if (s.channelId == cid) s.copy(decrypted = s.decrypted + (m.id to plain)) else s
            }
        }
    }

    /** Drops transient action notices. */
    fun clearActionMessages() {
        _state.update {
            it.copy(
                actionMessage = null,
                errorMessage = null,
            )
        }
    }

    private fun updateAgentThinkingState() {
        _state.update { current ->
            val last = current.messages.lastOrNull()
            if (last != null && last.isBotMessage) {
                val active = last.agentWorking == true
                // A bot message that is no longer working ends the turn, so the step sequence
                // restarts at zero for the next turn.
                if (!active) agentStepSeq = 0
                current.copy(
                    isAgentThinking = active,
                    agentSteps = AgentStep.decode(last.agentSteps),
                    streaming = if (active) current.streaming else current.streaming - last.id,
                )
            } else if (!current.isAgentThinking) {
                agentStepSeq = 0
                current.copy(
                    agentSteps = emptyList(),
                    streaming = emptyMap(),
                )
            } else {
                current
            }
        }
    }

    /** Resolves a pending agent action. Returns null on success, otherwise a message for the user. */
    suspend fun resolvePendingAction(
        actionId: String?,
        approved: Boolean,
        responseData: String?,
    ): String? {
        // A null or non-UUID id is rejected before any request, since the id is placed straight
        // into the URL path.
        if (!actionId.isUuid()) return "This request can't be answered here."
        return try {
            api.send(
                "POST",
                "/pending-actions/$actionId/resolve",
                buildJsonObject {
                    put("approved", JsonPrimitive(approved))
                    if (responseData != null) put("response_data", JsonPrimitive(responseData))
                },
            )
            fetchMessages()
            null
        } catch (error: ApiException) {
            // On a conflict, refresh so the action's current state shows.
            if ((error as? ApiException.Http)?.status == 409 ||
                (error as? ApiException.Http)?.code?.startsWith("ACTION_") == true ||
                (error as? ApiException.Http)?.code == "CONFLICT"
            ) {
                fetchMessages()
            }
            // A blank server message falls back to a generic retry hint.
            error.userMessage.ifBlank { "Couldn't resolve this action. Try again." }
        }
    }

    /** Bumps the parent's reply count and sets its latestReplyAt on a reply. */
    fun onReply(reply: Message) {
        val parentId = reply.parentId ?: return
        // A reply seen twice, say from both the socket and a refetch, bumps the parent's count
        // only once.
        if (!countedReplies.add(reply.id)) return
        _state.update { s ->
            val updated = s.messages.map { m ->
                if (m.id == parentId) {
                    // A reply with no created time keeps the parent's existing latestReplyAt
                    // rather than clearing it.
                    val replyAt = reply.created ?: m.latestReplyAt
                    m.copy(replyCount = (m.replyCount ?: 0) + 1, latestReplyAt = replyAt)
                } else {
                    m
                }
            }
            s.copy(messages = updated)
        }
    }

    // A malformed socket payload yields null instead of throwing.
    private fun decodeMessage(ev: SocketEvent): Message? = runCatching {
        nzeroJson.decodeFromJsonElement(Message.serializer(), ev.data)
    }.getOrNull()

    private suspend fun saveRecent(channelId: String) {
        // Saves nothing if the user has already moved to another channel, so one channel's
        // messages never land in another's cache.
        val msgs = _state.value.takeIf { it.channelId == channelId }?.messages
            ?: return
        // Only the newest 100 messages are kept, and a failed write is ignored because the cache
        // is not required for correctness.
        runCatching { cache.save(msgs.takeLast(100), MESSAGE_LIST, accountScope(), channelId, "recent") }
    }
}
