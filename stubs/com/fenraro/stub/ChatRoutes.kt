/*
 * Keeps one in-memory ChatData per StandInServer, weakly keyed and created on first use, and
 * serves the conversation routes from it: history pages counted back from the newest top-level
 * message, thread pages, sends, edits, deletes, reactions, pins and read marks. Most routes read
 * or change the store under a lock on chat, build the reply with messageJson and broadcast a
 * socket event on channel:<id>; sends broadcast while still holding that lock. A repeated
 * Idempotency-Key from the same user returns the first stored message rather than storing a new
 * one.
 */
package com.fenraro.stub

import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The conversation's data: messages per channel or DM, reactions, pins, read marks and sends already seen. */
class ChatData {
    class Msg(
        val id: String, val channelId: String, val userId: String, var content: String,
        val parentId: String?, val metadata: JsonElement?, val created: String,
        var editedAt: String? = null, var pinned: Boolean = false,
        val reactions: MutableList<Triple<String, String, String>> = mutableListOf(), // (id, userId, emoji)
        /** More fields of the message's JSON (agent replies, encrypted DMs); they override the ones above. */
        val extra: MutableMap<String, JsonElement> = LinkedHashMap(),
    )
    val messages = LinkedHashMap<String, MutableList<Msg>>()
    /** (user, Idempotency-Key) → message id, so a repeated send returns the first copy. */
    val sent = HashMap<Pair<String, String>, String>()
    /** (user, channel) → id of the last message read. */
    val readMarks = HashMap<Pair<String, String>, String?>()
    var clock = 0L
    /** Extra fields of a message (files, link previews) that other areas attach, by message id. */
    val extra = HashMap<String, MutableMap<String, JsonElement>>()
    fun find(id: String): Msg? = messages.values.asSequence().flatten().firstOrNull { it.id == id }
}

private val chatData = java.util.WeakHashMap<StandInServer, ChatData>()

/** The stored conversation data of this server. */
val StandInServer.chat: ChatData get() = synchronized(chatData) { chatData.getOrPut(this) { ChatData() } }

/** Adds a message as [userId] (for tests seeding history), without socket events. */
fun StandInServer.seedMessage(channelId: String, userId: String, content: String): String = synchronized(chat) {
    val m = ChatData.Msg(UUID.randomUUID().toString(), channelId, userId, content, null, null, stamp())
    chat.messages.getOrPut(channelId) { mutableListOf() } += m
    m.id
}

/**
 * Times come from a counter, not the clock: the first stamp is epoch second 1,700,000,000 and each
 * call adds one second, so stamps are ordered and the same on every run.
 */
internal fun StandInServer.stamp(): String = Instant.ofEpochSecond(1_700_000_000 + chat.clock++).toString()

fun StandInServer.messageJson(m: ChatData.Msg): JsonObject = buildJsonObject {
    put("id", m.id); put("channel_id", m.channelId); put("content", m.content); put("created", m.created)
    synchronized(chat) { chat.messages[m.channelId].orEmpty().count { it.parentId == m.id } }.takeIf { it > 0 }?.let { put("reply_count", it) }
    m.parentId?.let { put("parent_id", it) }
    m.editedAt?.let { put("edited_at", it) }
    if (m.pinned) put("is_pinned", true)
    m.metadata?.let { put("metadata", it) }
    chat.extra[m.id]?.forEach { (k, v) -> put(k, v) }
    put("user", buildJsonObject { put("id", m.userId); accounts[m.userId]?.let { put("display_name", it.displayName) }; if (isBot(m.userId)) put("is_bot", true) })
    put("reactions", buildJsonArray {
        m.reactions.forEach { (id, user, emoji) -> add(reactionJson(id, m.id, user, emoji)) }
    })
    m.extra.forEach { (k, v) -> put(k, v) }
}

private fun reactionJson(id: String, messageId: String, userId: String, emoji: String) = buildJsonObject {
    put("id", id); put("message_id", messageId); put("user_id", userId); put("emoji", emoji)
}

/** REST and socket behaviour of a conversation: history pages, sends, edits, deletes, reactions, pins, read marks, typing. */
fun StandInServer.chatRoutes() {
    // The caller must be able to read the conversation (WorkspaceRoutes owns who may).
    fun readable(c: StandInServer.Call, cid: String) = conversation(cid)?.members?.contains(c.userId) == true
    fun notFound() = error(404, "NOT_FOUND", "No such conversation.")
    // Newest page at offset 0; `around` centres the window on a message.
    route("GET", "/channels/{id}/messages") { c ->
        val cid = c.groups[0]
        val limit = c.query["limit"]?.toIntOrNull() ?: 50
        if (!readable(c, cid)) return@route notFound()
        synchronized(chat) {
            val all = chat.messages[cid].orEmpty().filter { it.parentId == null }
            val around = c.query["around"]?.takeIf { it.isNotEmpty() }
            val fromNewest = if (around != null) {
                val idx = all.indexOfFirst { it.id == around }
                if (idx < 0) 0 else (all.size - 1 - idx - limit / 2).coerceAtLeast(0)
            } else c.query["offset"]?.toIntOrNull() ?: 0
            val end = (all.size - fromNewest).coerceAtLeast(0)
            val page = all.subList((end - limit).coerceAtLeast(0), end)
            ok(buildJsonObject {
                put("messages", JsonArray(page.map { messageJson(it) }))
                put("offset", fromNewest)
                put("supports_idempotent_sends", true)
            })
        }
    }
    // Oldest first, paged by offset/limit; fetching marks the thread read up to its last reply.
    route("GET", "/messages/{id}/thread") { c ->
        synchronized(chat) {
            val replies = chat.messages.values.flatten().filter { it.parentId == c.groups[0] }
            val offset = (c.query["offset"]?.toIntOrNull() ?: 0).coerceIn(0, replies.size)
            val limit = c.query["limit"]?.toIntOrNull() ?: 200
            val page = replies.subList(offset, (offset + limit).coerceAtMost(replies.size))
            chat.readMarks[c.userId!! to c.groups[0]] = replies.lastOrNull()?.id
            ok(buildJsonObject { put("messages", JsonArray(page.map { messageJson(it) })); put("offset", offset) })
        }
    }
    for (kind in listOf("channels", "dms")) route("POST", "/$kind/{id}/messages") { c ->
        val cid = c.groups[0]
        val user = c.userId!!
        if (!readable(c, cid)) return@route notFound()
        val content = c.str("content")?.takeIf { it.isNotBlank() } ?: return@route error(422, "EMPTY", "A message needs content.")
        val key = c.raw.getHeader("Idempotency-Key")
        val body = synchronized(chat) {
            key?.let { chat.sent[user to it] }?.let { chat.find(it) }?.let { return@synchronized messageJson(it) }
            val m = ChatData.Msg(
                UUID.randomUUID().toString(), cid, user, content, c.str("parent_id"),
                (c.body as? JsonObject)?.get("metadata"), stamp(),
            )
            chat.messages.getOrPut(cid) { mutableListOf() } += m
            key?.let { chat.sent[user to it] = m.id }
            // Sent before the lock is let go: what answers the stored message (the stand-in agent) sends after it.
            val body = messageJson(m)
            broadcast("channel:$cid", "message.new", buildJsonObject { put("channel_id", cid); put("data", body) })
            body
        }
        ok(body)
    }
    route("PUT", "/messages/{id}") { c ->
        val content = c.str("content")?.takeIf { it.isNotBlank() } ?: return@route error(422, "EMPTY", "A message needs content.")
        val m = synchronized(chat) { chat.find(c.groups[0]) } ?: return@route error(404, "NOT_FOUND", "No such message.")
        if (m.userId != c.userId) return@route error(403, "FORBIDDEN", "Only the author can edit a message.")
        synchronized(chat) { m.content = content; m.editedAt = stamp() }
        val body = messageJson(m)
        broadcast("channel:${m.channelId}", "message.update", buildJsonObject { put("channel_id", m.channelId); put("data", body) })
        ok(body)
    }
    route("DELETE", "/messages/{id}") { c ->
        val m = synchronized(chat) { chat.find(c.groups[0]) } ?: return@route error(404, "NOT_FOUND", "No such message.")
        if (m.userId != c.userId) return@route error(403, "FORBIDDEN", "Only the author can delete a message.")
        synchronized(chat) { chat.messages[m.channelId]?.remove(m) }
        broadcast("channel:${m.channelId}", "message.delete", buildJsonObject { put("channel_id", m.channelId); put("id", m.id) })
        ok()
    }
    route("POST", "/messages/{id}/reactions") { c ->
        val emoji = c.str("emoji")?.takeIf { it.isNotBlank() } ?: return@route error(422, "EMPTY", "An emoji is required.")
        val user = c.userId!!
        val m = synchronized(chat) { chat.find(c.groups[0]) }?.takeIf { readable(c, it.channelId) } ?: return@route error(404, "NOT_FOUND", "No such message.")
        val rid = synchronized(chat) {
            m.reactions.firstOrNull { it.second == user && it.third == emoji }?.first
                ?: UUID.randomUUID().toString().also { m.reactions += Triple(it, user, emoji) }
        }
        val body = reactionJson(rid, m.id, user, emoji)
        broadcast("channel:${m.channelId}", "reaction.add", buildJsonObject { put("channel_id", m.channelId); put("data", body) })
        ok(body)
    }
    route("DELETE", "/messages/{id}/reactions/{emoji}") { c ->
        val emoji = URLDecoder.decode(c.groups[1], "UTF-8")
        val user = c.userId!!
        val m = synchronized(chat) { chat.find(c.groups[0]) } ?: return@route error(404, "NOT_FOUND", "No such message.")
        val removed = synchronized(chat) { m.reactions.removeIf { it.second == user && it.third == emoji } }
        if (!removed) return@route error(404, "NOT_FOUND", "No such reaction.")
        broadcast("channel:${m.channelId}", "reaction.remove", buildJsonObject {
            put("channel_id", m.channelId); put("data", buildJsonObject { put("message_id", m.id); put("user_id", user); put("emoji", emoji) })
        })
        ok()
    }
    route("PUT", "/messages/{id}/pin") { c -> pin(c.groups[0], true) }
    route("DELETE", "/messages/{id}/pin") { c -> pin(c.groups[0], false) }
    route("GET", "/channels/{id}/pins") { c ->
        if (!readable(c, c.groups[0])) return@route notFound()
        synchronized(chat) {
            val pins = chat.messages[c.groups[0]].orEmpty().filter { it.pinned }
            ok(buildJsonObject { put("pins", JsonArray(pins.map { buildJsonObject { put("message", messageJson(it)) } })) })
        }
    }
    route("POST", "/channels/{id}/mark-read") { c ->
        if (!readable(c, c.groups[0])) return@route notFound()
        synchronized(chat) { chat.readMarks[c.userId!! to c.groups[0]] = chat.messages[c.groups[0]]?.lastOrNull()?.id }
        ok()
    }
    // Typing is relayed to the channel's other subscribers.
    onLobbyEvent { conn, event, payload ->
        if (event != "typing" && event != "stop_typing") return@onLobbyEvent
        val cid = payload["channel_id"]?.jsonPrimitive?.contentOrNull ?: return@onLobbyEvent
        broadcast("channel:$cid", event, buildJsonObject { put("channel_id", cid); put("user_id", conn.userId) }, except = conn.userId)
    }
}

private fun StandInServer.pin(id: String, pinned: Boolean): StandInServer.Reply {
    val m = synchronized(chat) { chat.find(id) } ?: return error(404, "NOT_FOUND", "No such message.")
    synchronized(chat) { m.pinned = pinned }
    broadcast("channel:${m.channelId}", "message.pins_changed", buildJsonObject {
        put("channel_id", m.channelId); put("data", buildJsonObject { put("message_id", m.id); put("pinned", pinned) })
    })
    return ok()
}
