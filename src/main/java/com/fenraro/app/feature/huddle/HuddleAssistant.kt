/*
 * Runs a per-huddle AI assistant chat: user text is posted to a direct-message channel with a bot
 * agent, and replies come back through realtime socket events. The agent and its DM channel are
 * created on demand through the API and cached, and a NOT_FOUND reply makes the code recreate the
 * agent and retry once. All visible state lives in one StateFlow that `send`, `handleEvent` and
 * the connector methods update. A generation counter, bumped by `reset`, lets each suspended
 * operation see that the huddle changed while it waited and then drop its result.
 */
package com.fenraro.app.feature.huddle

import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.LobbyTopic
import com.fenraro.app.core.realtime.RealtimeHub
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.Subscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.UUID

/**
 * `call` is read again at each entry point, so the assistant always acts on whatever huddle is
 * current, and a null context means no huddle is active.
 */
class HuddleAssistant(
    private val api: ApiClient,
    private val realtime: RealtimeHub,
    private val call: () -> AssistantCallContext?,
) {
    private val _state = MutableStateFlow(HuddleAssistantState())
    val state: StateFlow<HuddleAssistantState> = _state.asStateFlow()

    private var botAppId: String? = null
    private var botUserId: String? = null
    private var dmChannelId: String? = null
    /**
     * Maps a huddle session id to the pair (bot app id, bot user id). `reset` leaves this map
     * alone, so rejoining the same session reuses its agent instead of creating another one.
     */
    private val agentsBySession = mutableMapOf<String, Pair<String, String>>()
    private var dmSubscription: Subscription? = null
    /**
     * Each suspending method captures this value first and compares it after every await. A
     * mismatch means `reset` ran in between, and any late result must not touch the fresh state.
     */
    private var generation = 0

    /**
     * Unlike `reset`, this also drops the per-session agent cache.
     */
    fun forgetAccount() {
        agentsBySession.clear()
        reset()
    }

    fun reset() {
        // Bumping the generation first makes every in-flight coroutine bail out at its next check.
        generation++
        botAppId = null
        botUserId = null
        dmChannelId = null
        dmSubscription?.close()
        dmSubscription = null
        _state.value = HuddleAssistantState()
    }

    fun clearConnectorError() = _state.update { it.copy(connectorError = null) }

    suspend fun send(text: String) {
        val trimmed = text.trim()
        // Whitespace-only input is ignored without adding anything to the transcript.
        if (trimmed.isEmpty()) return

        val ctx = call()
        if (ctx == null) {
            append(bot("No active huddle. Please join a huddle first."))
            return
        }

        append(
            HuddleAgentMessage(
                UUID.randomUUID().toString(),
                isBot = false,
                name = ctx.userName,
                content = trimmed,
            ),
        )
        // Stays true after a successful post until a reply event clears it in `handleEvent` or
        // `handleAgentMessage`.
        _state.update { it.copy(isWorking = true) }

        val gen = generation
        val dm = ensureAgentDM(ctx, gen)
        if (gen != generation) return
        if (dm == null) {
            _state.update { it.copy(isWorking = false) }
            append(bot("Could not set up AI assistant. Please try again."))
            return
        }
        try {
            postToDM(dm, trimmed)
            // A successful post does not wait for the reply, because the answer arrives later as a
            // socket event.
            return
        } catch (e: ApiException) {
            if (gen != generation) return
            if (!isNotFound(e)) {
                _state.update { it.copy(isWorking = false) }
                append(bot("Failed to send message: ${e.userMessage}"))
                return
            }
            // The agent is gone: recreate it and retry once.
            invalidateAgent(ctx, gen)
            val retryDm = ensureAgentDM(ctx, gen)
            // `runCatching` turns any failure of the retried post into `retryOk = false`, so the
            // second attempt never throws to the caller.
            val retryOk = retryDm != null && runCatching { postToDM(retryDm, trimmed) }.isSuccess
            if (gen != generation) return
            if (!retryOk) {
                _state.update { it.copy(isWorking = false) }
                append(bot("AI assistant was reset. Please try again."))
            }
        }
    }

    private suspend fun postToDM(dmId: String, text: String) {
        api.send("POST", "/dms/$dmId/messages", buildJsonObject { put("content", JsonPrimitive(text)) })
    }

    /**
     * Resolves the agent first, then reuses the cached DM id or creates a DM with the bot user. It
     * returns null when there is no bot user, no workspace, an API error or a stale generation.
     */
    private suspend fun ensureAgentDM(ctx: AssistantCallContext, gen: Int): String? {
        ensureAgent(ctx, gen)
        if (gen != generation) return null
        dmChannelId?.let { return it }
        val bot = botUserId ?: return null
        val workspaceId = ctx.workspaceId ?: return null
        try {
            val result = api.request(
                "POST", "/workspaces/$workspaceId/dms",
                HuddleDMResponse.serializer(),
                buildJsonObject {
                    put("user_ids", JsonArray(listOf(JsonPrimitive(bot))))
                },
            )
            if (gen != generation) return null
            dmChannelId = result.id
            // Closes any earlier subscription before replacing it, so at most one DM channel
            // subscription is held.
            dmSubscription?.close()
            dmSubscription = realtime.subscribe(LobbyTopic.channel(result.id))
            return result.id
        } catch (e: ApiException) {
            // The error is swallowed here, and `send` reports a generic setup failure instead.
            return null
        }
    }

    private suspend fun ensureAgent(ctx: AssistantCallContext, gen: Int) {
        // Both ids are required, because a half-resolved agent goes through the lookup again.
        if (botAppId != null && botUserId != null) return
        val sessionId = ctx.sessionId
        val agent = sessionId?.let { agentsBySession[it] }
        if (agent != null) {
            val (id, userId) = agent
            botAppId = id
            botUserId = userId
            return
        }
        createAgent(ctx, gen)
    }

    private suspend fun createAgent(ctx: AssistantCallContext, gen: Int) {
        val workspaceId = ctx.workspaceId ?: return
        try {
            // A blank channel label falls back to "Call", which gives "Huddle · Call".
            val label = "Huddle · ${ctx.channelLabel.ifBlank { "Call" }}"
            val result = api.request(
                "POST", "/workspaces/$workspaceId/bots/",
                HuddleAgentCreateResponse.serializer(),
                nzeroJson.encodeToJsonElement(
                    HuddleAgentCreateRequest.serializer(),
                    HuddleAgentCreateRequest(
                        name = label,
                        description = "Personal AI assistant auto-created for huddle calls",
                        webhookUrl = "",
                        sandboxSizeMb = 512,
                        llmModel = "qwen3.6",
                        isHuddleAgent = true,
                        sourceChannelId = ctx.channelId,
                    ),
                ),
            )
            // Cache only a fully-resolved pair.
            val bu = result.botUserId
            // The cache write happens before the generation check, so an agent created during a
            // reset is still remembered for its session and reused later.
            if (ctx.sessionId != null && !bu.isNullOrEmpty()) {
                agentsBySession[ctx.sessionId] = result.id to bu
            }
            if (gen != generation) return
            botAppId = result.id
            botUserId = result.botUserId
        } catch (e: ApiException) {
            if (gen != generation) return
            _state.update { it.copy(connectorError = "Failed to set up huddle agent: ${e.userMessage}") }
        }
    }

    /**
     * Drops the cached entry and all DM state, then creates a fresh agent. The next
     * `ensureAgentDM` builds a new DM because `dmChannelId` is now null.
     */
    private suspend fun invalidateAgent(ctx: AssistantCallContext, gen: Int) {
        ctx.sessionId?.let(agentsBySession::remove)
        botAppId = null
        botUserId = null
        dmChannelId = null
        dmSubscription?.close()
        dmSubscription = null
        createAgent(ctx, gen)
    }

    fun handleEvent(event: SocketEvent) {
        when (event.type) {
            "huddle.ai.response" -> {
                val ctx = call() ?: return
                val reply = event.data.str("reply") ?: return
                // The channel id is taken from the event envelope, then the payload's
                // `channel_id`, then the current call. An event with neither id is therefore
                // treated as belonging to this call.
                val eventChannelId = event.channelId ?: event.data.str("channel_id") ?: ctx.channelId
                if (eventChannelId != ctx.channelId) return
                append(bot(reply))
                _state.update { it.copy(isWorking = false) }
            }
            "message.new", "message.update" -> handleAgentMessage(event)
        }
    }

    private fun handleAgentMessage(event: SocketEvent) {
        // Message events are ignored until a DM channel exists, and also after `reset` clears it.
        val dmId = dmChannelId ?: return
        // Payloads that fail to decode as a `Message` are skipped silently.
        val message = runCatching {
            nzeroJson.decodeFromJsonElement(Message.serializer(), event.data)
        }.getOrNull() ?: return
        if (message.channelId != dmId) return
        // Accepts messages flagged as bot messages or sent by the known bot user, so the user's
        // own DM posts are ignored.
        if (!message.isBotMessage && message.user?.id != botUserId) return

        val working = message.agentWorking == true
        val steps = parseAgentSteps(message.agentSteps)
        // Steps whose tool is "_thinking" or "_plan" are hidden from the top-level step list,
        // while the stored message keeps every step.
        val visible = steps.filter { it.tool != "_thinking" && it.tool != "_plan" }
        _state.update { state ->
            val idx = state.messages.indexOfFirst { it.id == message.id }
            // A known id is updated in place, which is how streamed edits of one reply replace its
            // text. A new id is appended only if it has content or is still working, and an empty
            // finished message is dropped.
            val messages = when {
                idx >= 0 -> state.messages.toMutableList().also { list ->
                    list[idx] = list[idx].copy(content = message.content, isWorking = working, steps = steps)
                }
                message.content.isNotEmpty() || working -> state.messages + HuddleAgentMessage(
                    id = message.id,
                    isBot = true,
                    name = "Huddle AI",
                    content = message.content,
                    isWorking = working,
                    steps = steps,
                )
                else -> state.messages
            }
            // The overall working flag follows whichever agent message arrived last.
            state.copy(messages = messages, isWorking = working, steps = visible)
        }
    }

    suspend fun fetchConnectors() {
        val sessionId = call()?.sessionId ?: return
        val gen = generation
        _state.update { it.copy(connectorsLoading = true) }
        try {
            val result = api.request(
                "GET", "/realtime/huddles/$sessionId/connectors/",
                HuddleConnectorsResponse.serializer(),
            )
            // Results from a request that outlived a reset are discarded.
            if (gen == generation) {
                _state.update { it.copy(attached = result.attached, available = result.available) }
            }
        } catch (_: ApiException) {
        } finally {
            // A stale request leaves the loading flag alone, because the reset state already
            // starts with its default.
            if (gen == generation) _state.update { it.copy(connectorsLoading = false) }
        }
    }

    suspend fun attach(slug: String) {
        val ctx = call() ?: return
        val sessionId = ctx.sessionId ?: return
        _state.update { it.copy(connectorError = null) }
        val gen = generation
        // The attach body carries `botAppId`, so the agent is resolved first if it is missing.
        if (botAppId == null) ensureAgent(ctx, gen)
        if (gen != generation) return
        try {
            attachPost(slug, sessionId)
        } catch (e: ApiException) {
            if (gen != generation) return
            if (!isNotFound(e)) {
                _state.update { it.copy(connectorError = "Attach $slug: ${e.userMessage}") }
            } else {
                // The agent is gone: recreate it and retry once.
                invalidateAgent(ctx, gen)
                if (gen != generation) return
                // `createAgent` leaves `botAppId` null when creation fails or has no workspace, so
                // no retry is attempted then.
                if (botAppId == null) {
                    _state.update { it.copy(connectorError = "Failed to create huddle agent") }
                } else {
                    try {
                        attachPost(slug, sessionId)
                    } catch (e2: ApiException) {
                        _state.update { it.copy(connectorError = "Attach $slug: ${e2.userMessage}") }
                    }
                }
            }
        }
        if (gen != generation) return
        // Connector lists are refreshed whether or not the attach succeeded.
        fetchConnectors()
    }

    private suspend fun attachPost(slug: String, sessionId: String) {
        api.send(
            "POST", "/realtime/huddles/$sessionId/connectors/attach/",
            nzeroJson.encodeToJsonElement(
                HuddleConnectorAttachRequest.serializer(),
                HuddleConnectorAttachRequest(connectorSlug = slug, botAppId = botAppId),
            ),
        )
    }

    suspend fun detach(slug: String) {
        val ctx = call() ?: return
        val sessionId = ctx.sessionId ?: return
        // The generation is captured before any await, so a reset during the request suppresses
        // both the error and the refetch.
        val gen = generation
        _state.update { it.copy(connectorError = null) }
        try {
            api.send(
                "POST", "/realtime/huddles/$sessionId/connectors/detach/",
                nzeroJson.encodeToJsonElement(
                    HuddleConnectorDetachRequest.serializer(),
                    HuddleConnectorDetachRequest(connectorSlug = slug),
                ),
            )
        } catch (e: ApiException) {
            if (gen == generation) _state.update { it.copy(connectorError = "Failed to detach $slug") }
        }
        if (gen != generation) return
        fetchConnectors()
    }

    private fun append(message: HuddleAgentMessage) =
        _state.update { it.copy(messages = it.messages + message) }

    /**
     * Builds a local assistant message with a random id, so it can never match the id of a server
     * message in `handleAgentMessage`.
     */
    private fun bot(text: String) = HuddleAgentMessage(
        id = UUID.randomUUID().toString(),
        isBot = true,
        name = "Huddle AI",
        content = text,
    )

    companion object {
        // A stale or deleted bot is reported as an HTTP 404 / NOT_FOUND.
        fun isNotFound(e: ApiException): Boolean =
            e is ApiException.Http && (e.status == 404 || e.code == "NOT_FOUND")
    }
}
