package com.fenraro.app.feature.intents

import com.fenraro.app.core.config.KeyValueStore
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.ChannelsResponse
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.MessagesResponse
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.model.WorkspacesResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.push.NzeroResult
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class NzeroActions(
    private val api: ApiClient,
    private val prefs: KeyValueStore,
    /** Re-read the live session state at call time (never a stale snapshot). */
    private val isSignedIn: () -> Boolean,
    /**
     * The signed-in user id (null when signed out / unknown). Used only to
     * scope the cached default workspace so it can never be served across
     * account switches. Read live at each call — never a stale snapshot.
     */
    private val currentUserId: () -> String? = { null },
    private val pollIntervalMs: Long = 2_000L,
    /** Clock for the workspace cache and the agent poll deadline. */
    private val nowMillis: () -> Long = System::currentTimeMillis,
    /**
     * Client-generated `Idempotency-Key` for [sendMessage], generated once per
     * send call. Defaults to a random UUID.
     */
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /**
     * Resolved default workspace, cached ~60s **and scoped to the signed-in
     * user**. The cache key includes the user id so a stale workspace from a
     * previous account is never reused (a non-null cache hit of user X is
     * invisible to a session by user Y). [reset] also drops it.
     */
    private data class CachedWorkspace(val userId: String?, val workspace: Workspace, val atMillis: Long)
    private var cachedWorkspace: CachedWorkspace? = null
    private val cacheLock = Any()


    /**
     * Drop every cached value. The workspace cache is keyed by user id and
     * self-invalidates on a user change; an explicit reset releases the stale
     * object immediately.
     */
    fun reset() {
        synchronized(cacheLock) {
            cachedWorkspace = null
        }
    }

    private fun requireSignedIn() {
        if (!isSignedIn()) throw ActionException.notAuthenticated
    }

    /** All workspaces the signed-in user belongs to. */
    suspend fun workspaces(): List<Workspace> {
        requireSignedIn()
        return api.request("GET", "/workspaces", WorkspacesResponse.serializer()).workspaces
    }

    /**
     * The default workspace action: the selected workspace if still a member
     * of it, else the first. Cached ~60s **per user** to avoid an HTTP call
     * per action — the cache self-invalidates when the signed-in user changes.
     */
    suspend fun defaultWorkspace(): Workspace {
        val userId = currentUserId()
        // The lock is held only around the cache read and write, never across the network call, so
        // two callers may both miss and both fetch; the later write wins.
        synchronized(cacheLock) {
            cachedWorkspace?.takeIf {
                // A user id of null on both sides still matches, so a signed-out or unknown
                // session can reuse a workspace cached under null.
                it.userId == userId && nowMillis() - it.atMillis < 60_000
            }?.let { return it.workspace }
        }
        val all = workspaces()
        val selected = prefs.getString("selectedWorkspaceId")
        // A stale selectedWorkspaceId, one the user no longer belongs to, falls back to the first
        // workspace; an empty list throws NoWorkspace.
        val resolved = all.firstOrNull { it.id == selected } ?: all.firstOrNull()
            ?: throw ActionException.noWorkspace
        // The timestamp is taken after the fetch, so the 60 s window starts when the result
        // arrives.
        synchronized(cacheLock) { cachedWorkspace = CachedWorkspace(userId, resolved, nowMillis()) }
        return resolved
    }

    /** Channels in a workspace (archived excluded). */
    suspend fun channels(workspaceId: String): List<Channel> {
        requireSignedIn()
        return api.request("GET", "/workspaces/$workspaceId/channels", ChannelsResponse.serializer())
            .channels.filterNot { it.isArchived == true }
    }

    /** DM channels (agent DMs included) in a workspace. */
    suspend fun dms(workspaceId: String): List<DMChannel> {
        requireSignedIn()
        return api.request("GET", "/workspaces/$workspaceId/dms", ListSerializer(DMChannel.serializer()))
    }

    /** Agent DMs only (`isAgent == true`). */
    suspend fun agents(workspaceId: String): List<DMChannel> = dms(workspaceId).filter { it.isAgent }

    /** Active routines in a workspace. */
    suspend fun routines(workspaceId: String): List<RoutineSummary> {
        requireSignedIn()
        return api.request("GET", "/workspaces/$workspaceId/bots/routines/", RoutinesResponse.serializer())
            .routines.filter { it.isActive }
    }

    /** Send a message; the content is trimmed and must be non-empty. */
    suspend fun sendMessage(channelId: String, content: String): Message {
        requireSignedIn()
        val trimmed = content.trim()
        require(trimmed.isNotEmpty()) { "empty message" }
        // The body carries the trimmed text, so leading and trailing whitespace is never sent.
        val body: JsonElement = nzeroJson.encodeToJsonElement(ContentBody.serializer(), ContentBody(trimmed))
        // One stable key for this logical send.
        return api.request(
            "POST",
            "/channels/$channelId/messages",
            Message.serializer(),
            body,
            headers = mapOf("Idempotency-Key" to newId()),
        )
    }

    /** Mark a channel read (POST /channels/{id}/mark-read/). */
    suspend fun markRead(channelId: String): NzeroResult = result {
        requireSignedIn()
        api.send("POST", "/channels/$channelId/mark-read/")
    }

    /** Reply from a notification: send [text] to [channelId]. */
    suspend fun reply(channelId: String, text: String): NzeroResult = result { sendMessage(channelId, text) }

    /** Runs [block], turning the failures a notification action can meet into [NzeroResult.Failure]. */
    private inline fun result(block: () -> Unit): NzeroResult =
        try {
            block()
            NzeroResult.Success
        } catch (e: ApiException) {
            NzeroResult.Failure(e.userMessage)
        } catch (e: ActionException) {
            NzeroResult.Failure(e.message.orEmpty())
        } catch (e: IllegalArgumentException) {
            NzeroResult.Failure(e.message.orEmpty())
        }

    /** Fire a routine by id. Returns the response's `status` field, if any. */
    suspend fun fireRoutine(workspaceId: String, routineId: String): String? {
        requireSignedIn()
        val response = api.request(
            "POST",
            "/workspaces/$workspaceId/bots/routines/$routineId/fire/",
            JsonElement.serializer(),
        )
        // Any shape other than an object whose status is a primitive, including JSON null, yields
        // null.
        return (response as? JsonObject)?.get("status")?.let { (it as? JsonPrimitive)?.contentOrNull }
    }

    /** Update the signed-in user's presence (PUT /users/me/status). */
    suspend fun updateStatus(status: String, customStatus: String?) {
        requireSignedIn()
        // A blank custom status is sent as null rather than an empty string.
        val custom = customStatus?.trim()?.takeIf { it.isNotEmpty() }
        val body = nzeroJson.encodeToJsonElement(StatusBody.serializer(), StatusBody(status, custom))
        api.send("PUT", "/users/me/status", body)
    }

    /**
     * Ask an agent (its **DM channel** id) a question and return its reply.
     *
     * Send as the user, then poll the DM every [pollIntervalMs] until a NEW
     * message arrives that is either `isBotMessage == true` OR authored by a bot
     * (`user?.isBot == true`), created strictly after our send (server time,
     * falling back to the local clock when the send's timestamp can't be parsed).
     * In-flight rows and our own message are skipped. A network error while
     * polling is swallowed (keep polling).
     * Deadline (default 30s) → [ActionException.AgentTimeout]. The clock uses
     * [nowMillis]; the wait is a coroutine `delay`.
     */
    suspend fun askAgent(dmId: String, question: String, timeoutMs: Long = 30_000L): String {
        val sent = sendMessage(dmId, question)
        // Replies are compared against the server's own timestamp for our message, so a skew
        // between device and server clock does not hide or admit replies; the local clock is only
        // a fallback when created is missing or unparseable.
        val sentAt = sent.created?.let { parseInstant(it) } ?: Instant.ofEpochMilli(nowMillis())
        val deadline = nowMillis() + timeoutMs
        // The deadline is checked before each delay, so the last poll can start up to one
        // pollIntervalMs before the deadline and the total wait can exceed timeoutMs by about one
        // interval plus a request; with 30000 ms and 2000 ms that is roughly 15 polls.
        while (nowMillis() < deadline) {
            delay(pollIntervalMs)
            val messages = try {
                // Only the five newest rows are read, so a reply buried under five later messages
                // is never seen and the call runs on to the timeout.
                api.request("GET", "/channels/$dmId/messages?limit=5&offset=0", MessagesResponse.serializer()).messages
            } catch (_: ApiException.Network) {
                // Only transport failures are retried; any other ApiException, such as an auth or
                // server error, leaves this method at once.
                continue // swallow transport errors; keep polling until the deadline
            }
            val reply = messages.firstOrNull { m ->
                // OR (not AND): a bot-authored message counts even when isBotMessage is false.
                val bot = (m.isBotMessage == true) || (m.user?.isBot == true)
                // A bot message still being generated is skipped so a partial reply is never
                // returned; the check on our own id matters when the user is a bot.
                if (!bot || m.agentWorking == true || m.id == sent.id) return@firstOrNull false
                val createdAt = m.created?.let { parseInstant(it) }
                // A reply stamped in the same instant as our send is not newer and is ignored.
                val isNew = createdAt?.isAfter(sentAt) ?: false // strict; unparseable timestamps never match
                isNew && m.content.isNotBlank()
            }
            if (reply != null) return reply.content.trim()
        }
        throw ActionException.agentTimeout
    }

    /** Parse a server `created` timestamp (ISO-8601 with offset/Z); null on failure. */
    private fun parseInstant(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrElse {
            // Fallback for timestamp strings that Instant.parse rejects but OffsetDateTime.parse
            // accepts; anything else yields null.
            runCatching { java.time.OffsetDateTime.parse(value).toInstant() }.getOrNull()
        }
}
