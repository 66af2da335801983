package com.fenraro.stub

import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Saved items ("Later") per user: (item id, user, message id, status, created, modified). */
class SavedData {
    class Item(val id: String, val userId: String, val messageId: String, var status: String, val created: String, var modified: String)
    val items = LinkedHashMap<String, Item>()
}

private val savedStores = WeakHashMap<StandInServer, SavedData>()

/** The stored saved items of this server. */
val StandInServer.saved: SavedData get() = synchronized(savedStores) { savedStores.getOrPut(this) { SavedData() } }

private val STATUSES = setOf("inProgress", "archived", "completed")

/** Whether [user] may read conversation [cid]: a visible channel of one of their workspaces, or a DM they are in. */
private fun StandInServer.canSee(user: String, cid: String): Boolean = synchronized(workspaceData) {
    val d = workspaceData
    d.channels[cid]?.let { ch -> d.workspaces[ch.ws]?.roles?.containsKey(user) == true && (ch.type != "private" || user in ch.members) }
        ?: (d.dms[cid]?.members?.contains(user) == true)
}

/** The conversations of workspace [ws] that [user] can read. */
private fun StandInServer.conversationsIn(ws: String, user: String): Set<String> = synchronized(workspaceData) {
    val d = workspaceData
    (d.channels.values.filter { it.ws == ws }.map { it.id } + d.dms.values.filter { it.ws == ws }.map { it.id })
        .filter { canSee(user, it) }.toSet()
}

private fun StandInServer.nameOf(user: String) =
    accounts[user]?.displayName ?: synchronized(workspaceData) { workspaceData.bots.values.firstOrNull { it.userId == user }?.name } ?: ""

/** A DM's title as [user] sees it: the other members' names. */
private fun StandInServer.dmTitle(dm: WorkspaceData.Dm, user: String) =
    dm.members.filter { it != user }.ifEmpty { dm.members }.joinToString(", ") { nameOf(it) }

/** Threads hub, workspace search and saved items. */
fun StandInServer.threadRoutes() {
    // Threads the caller started or replied to, newest activity first, with replies from others they have not read.
    route("GET", "/users/me/threads") { c ->
        val user = c.userId!!
        val limit = c.query["limit"]?.toIntOrNull() ?: 100
        val rows = synchronized(chat) {
            chat.messages.values.flatten().filter { it.parentId == null && canSee(user, it.channelId) }.mapNotNull { parent ->
                val replies = chat.messages[parent.channelId].orEmpty().filter { it.parentId == parent.id }
                if (replies.isEmpty() || (parent.userId != user && replies.none { it.userId == user })) return@mapNotNull null
                // Read up to the last reply fetched, or up to one's own last message in the thread.
                val mark = chat.readMarks[user to parent.id]?.let { id -> replies.indexOfFirst { it.id == id } } ?: -1
                val own = replies.indexOfLast { it.userId == user }
                val unread = replies.drop(maxOf(mark, own) + 1).count { it.userId != user }
                val channelName = synchronized(workspaceData) { workspaceData.channels[parent.channelId]?.name }
                replies.last().created to buildJsonObject {
                    put("id", parent.id); put("channel_id", parent.channelId); channelName?.let { put("channel_name", it) }
                    put("parent_message", messageJson(parent)); put("latest_reply", messageJson(replies.last()))
                    put("reply_count", replies.size); put("unread_count", unread)
                    put("participants", JsonArray((listOf(parent.userId) + replies.map { it.userId }).distinct().map { u ->
                        buildJsonObject { put("id", u); put("display_name", nameOf(u)) }
                    }))
                }
            }
        }
        ok(buildJsonObject { put("data", JsonArray(rows.sortedByDescending { it.first }.take(limit).map { it.second })) })
    }

    // Quick-find: channels, DMs, people and agents whose name holds q; without q, the caller's channels and DMs.
    route("GET", "/workspaces/{ws}/search/quick") { c ->
        val user = c.userId!!
        val ws = c.groups[0]
        val q = c.query["q"].orEmpty().trim().lowercase()
        val limit = c.query["limit"]?.toIntOrNull() ?: 15
        val d = workspaceData
        val hits = synchronized(d) {
            val workspace = d.workspaces[ws] ?: return@route error(403, "forbidden", "You are not a member of this workspace.")
            if (user !in workspace.roles) return@route error(403, "forbidden", "You are not a member of this workspace.")
            val channels = d.channels.values.filter { it.ws == ws && canSee(user, it.id) }.map { Triple(it.id, "channel", it.name) }
            val dms = d.dms.values.filter { it.ws == ws && user in it.members }.map { Triple(it.id, "dm", dmTitle(it, user)) }
            val people = workspace.roles.keys.filter { it != user }.map { Triple(it, "user", nameOf(it)) }
            val agents = d.bots.values.filter { it.ws == ws }.map { Triple(it.userId, "agent", it.name) }
            if (q.isEmpty()) channels + dms else (channels + dms + people + agents).filter { it.third.lowercase().contains(q) }
        }
        ok(buildJsonObject {
            put("results", JsonArray(hits.take(limit).map { (id, type, name) -> buildJsonObject { put("id", id); put("type", type); put("name", name) } }))
        })
    }

    // Message search over what the caller can read, newest first, with channel, sender and date filters.
    route("GET", "/workspaces/{ws}/search/messages") { c ->
        val user = c.userId!!
        val q = c.query["q"].orEmpty().trim()
        if (q.isEmpty()) return@route error(400, "invalid_query", "A search needs a query.")
        if (synchronized(workspaceData) { workspaceData.workspaces[c.groups[0]]?.roles?.containsKey(user) } != true) {
            return@route error(403, "forbidden", "You are not a member of this workspace.")
        }
        val scope = conversationsIn(c.groups[0], user)
        val channel = c.query["channel_id"]?.takeIf { it.isNotEmpty() }
        val from = c.query["from_user_id"]?.takeIf { it.isNotEmpty() }
        val after = c.query["after"]?.takeIf { it.isNotEmpty() }?.let { runCatching { Instant.parse(it) }.getOrNull() ?: return@route error(400, "invalid_date", "Bad date.") }
        val limit = c.query["limit"]?.toIntOrNull() ?: 20
        val hits = synchronized(chat) {
            chat.messages.values.flatten().filter { m ->
                m.channelId in scope && (channel == null || m.channelId == channel) && (from == null || m.userId == from) &&
                    (after == null || Instant.parse(m.created).isAfter(after)) && m.content.contains(q, ignoreCase = true)
            }.sortedByDescending { it.created }
        }
        ok(buildJsonObject {
            put("results", JsonArray(hits.take(limit).map { m ->
                buildJsonObject {
                    put("message", JsonObject(messageJson(m) + ("user_id" to JsonPrimitive(m.userId))))
                    put("highlight", highlight(m.content, q))
                }
            }))
            put("total", hits.size)
        })
    }

    // Saved items of the caller, newest first; an item whose message is gone is left out.
    route("GET", "/saved-items") { c ->
        val limit = c.query["limit"]?.toIntOrNull() ?: 100
        val mine = synchronized(saved) { saved.items.values.filter { it.userId == c.userId }.reversed() }
        ok(buildJsonObject { put("data", JsonArray(mine.mapNotNull { savedJson(it) }.take(limit))) })
    }
    route("POST", "/saved-items") { c ->
        val user = c.userId!!
        val messageId = c.str("message_id") ?: return@route error(422, "invalid", "A message id is required.")
        val m = synchronized(chat) { chat.find(messageId) }
        if (m == null || !canSee(user, m.channelId)) return@route error(404, "not_found", "No such message.")
        val now = Instant.ofEpochSecond(nowSeconds()).toString()
        val item = synchronized(saved) {
            if (saved.items.values.any { it.userId == user && it.messageId == messageId }) return@route error(409, "already_saved", "Already saved.")
            SavedData.Item(UUID.randomUUID().toString(), user, messageId, "inProgress", now, now).also { saved.items[it.id] = it }
        }
        ok(savedJson(item))
    }
    route("PATCH", "/saved-items/{id}") { c ->
        val status = c.str("status")?.takeIf { it in STATUSES } ?: return@route error(422, "invalid_status", "Unknown status.")
        val item = synchronized(saved) { saved.items[c.groups[0]]?.takeIf { it.userId == c.userId } }
            ?: return@route error(404, "not_found", "No such saved item.")
        synchronized(saved) { item.status = status; item.modified = Instant.ofEpochSecond(nowSeconds()).toString() }
        savedJson(item)?.let { ok(it) } ?: error(404, "not_found", "The saved message is gone.")
    }
    route("DELETE", "/saved-items/{id}") { c ->
        synchronized(saved) { saved.items[c.groups[0]]?.takeIf { it.userId == c.userId }?.let { saved.items.remove(it.id) } }
            ?.let { ok() } ?: error(404, "not_found", "No such saved item.")
    }
}

/** The content, HTML-escaped, with each match of [q] in `<mark>`. */
private fun highlight(content: String, q: String): String {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
    val out = StringBuilder()
    var i = 0
    while (true) {
        val at = content.indexOf(q, i, ignoreCase = true)
        if (at < 0) break
        out.append(esc(content.substring(i, at))).append("<mark>").append(esc(content.substring(at, at + q.length))).append("</mark>")
        i = at + q.length
    }
    return out.append(esc(content.substring(i))).toString()
}

private fun StandInServer.savedJson(item: SavedData.Item): JsonObject? {
    val m = synchronized(chat) { chat.find(item.messageId) } ?: return null
    val (name, type) = synchronized(workspaceData) {
        workspaceData.channels[m.channelId]?.let { it.name to it.type } ?: (null to (if (workspaceData.dms[m.channelId]?.members?.size ?: 2 > 2) "group_dm" else "dm"))
    }
    return buildJsonObject {
        put("id", item.id); put("message_id", m.id); put("channel_id", m.channelId)
        name?.let { put("channel_name", it) }; put("channel_type", type)
        put("message", messageJson(m)); put("status", item.status); put("created", item.created); put("modified", item.modified)
    }
}
