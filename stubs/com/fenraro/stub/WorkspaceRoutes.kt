/*
 * STAND-IN routes for workspaces and the sidebar: the workspace list, channels, DMs, members,
 * unread counts, notification settings and agents (bots, models, LLM providers). This is the one
 * store of workspaces, members, channels and DMs: other areas read it through the accessors below.
 * Data lives in memory per server; the socket carries `message.new` and `dm.created` to the members concerned.
 */
package com.fenraro.stub

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class WorkspaceData {
    class Ws(val id: String, val name: String, val slug: String, val owner: String, val roles: LinkedHashMap<String, String> = LinkedHashMap())
    class Ch(val id: String, val ws: String, val name: String, val type: String, var description: String?, val members: MutableSet<String>, var topic: String? = null)
    class Dm(val id: String, val ws: String, val members: MutableList<String>, val closedBy: MutableSet<String> = HashSet(), var lastActivity: Long)
    class Bot(val id: String, val ws: String, val userId: String, val name: String, val model: String, val visibility: String, val creator: String)

    val workspaces = LinkedHashMap<String, Ws>()
    val channels = LinkedHashMap<String, Ch>()
    val dms = LinkedHashMap<String, Dm>()
    val bots = LinkedHashMap<String, Bot>()
    /** Unread counts by (user, conversation). */
    val unread = HashMap<Pair<String, String>, Int>()
    /** Notification settings by (user, conversation): is_muted and notify_settings. */
    val notify = HashMap<Pair<String, String>, Pair<Boolean, String>>()
    /** Server models and workspace LLM providers (slug to name, models, has key) per workspace. */
    val serverModels = HashMap<String, List<String>>()
    val llmProviders = HashMap<String, List<Triple<String, List<String>, Boolean>>>()
    private var clock = 0L
    fun tick() = ++clock
}

private val stores = WeakHashMap<StandInServer, WorkspaceData>()

/** This server's workspace data. */
val StandInServer.workspaceData: WorkspaceData get() = synchronized(stores) { stores.getOrPut(this) { WorkspaceData() } }

private fun id() = UUID.randomUUID().toString()

fun StandInServer.addWorkspace(name: String, owner: String, id: String = id()): String = with(workspaceData) {
    synchronized(this) {
        val ws = WorkspaceData.Ws(id, name, name.lowercase().replace(' ', '-'), owner)
        ws.roles[owner] = "owner"
        workspaces[ws.id] = ws
        ws.id
    }
}

fun StandInServer.addMember(wsId: String, userId: String, role: String = "member") = with(workspaceData) {
    synchronized(this) { workspaces.getValue(wsId).roles[userId] = role }
}

fun StandInServer.addChannel(wsId: String, name: String, creator: String, type: String = "public", id: String = id()): String = with(workspaceData) {
    synchronized(this) { WorkspaceData.Ch(id, wsId, name, type, null, mutableSetOf(creator)).also { channels[it.id] = it }.id }
}

fun StandInServer.addDm(wsId: String, vararg members: String): String = with(workspaceData) {
    synchronized(this) { WorkspaceData.Dm(id(), wsId, members.toMutableList(), lastActivity = tick()).also { dms[it.id] = it }.id }
}

/** An agent of [wsId] whose user is [userId]; its creator is the workspace owner. */
fun StandInServer.addBot(wsId: String, userId: String, name: String): String = with(workspaceData) {
    synchronized(this) { WorkspaceData.Bot(id(), wsId, userId, name, "", "public", workspaces.getValue(wsId).owner).also { bots[it.id] = it }.id }
}

/** The role of [userId] in [wsId], or null when not a member. */
fun StandInServer.roleIn(wsId: String, userId: String?): String? = with(workspaceData) { synchronized(this) { workspaces[wsId]?.roles?.get(userId) } }

fun StandInServer.membersOf(wsId: String): List<String> = with(workspaceData) { synchronized(this) { workspaces[wsId]?.roles?.keys?.toList().orEmpty() } }

fun StandInServer.isBot(userId: String): Boolean = with(workspaceData) { synchronized(this) { bots.values.any { it.userId == userId } } }

/** A channel or DM as other areas see it; [members] are the users who may read it. */
class Conversation(val id: String, val ws: String, val name: String, val type: String, val members: List<String>)

fun StandInServer.conversation(id: String): Conversation? = with(workspaceData) {
    synchronized(this) {
        channels[id]?.let { ch -> Conversation(ch.id, ch.ws, ch.name, ch.type, if (ch.type == "private") ch.members.toList() else workspaces.getValue(ch.ws).roles.keys.toList()) }
            ?: dms[id]?.let { dm -> Conversation(dm.id, dm.ws, "", if (dm.members.size > 2) "group_dm" else "dm", dm.members.toList()) }
    }
}

/**
 * A message from [from] arrives in [channelId] (as the chat routes would store it): it counts as
 * unread for the other members, reopens closed DMs, and each is told on their user topic.
 */
fun StandInServer.deliverMessage(channelId: String, from: String, content: String) {
    val d = workspaceData
    val members = conversation(channelId)!!.members
    val recipients = synchronized(d) {
        d.dms[channelId]?.let { dm -> dm.lastActivity = d.tick(); dm.closedBy.clear() }
        members.filter { it != from }.onEach { u -> d.unread.merge(u to channelId, 1, Int::plus) }
    }
    val payload = buildJsonObject {
        put("channel_id", channelId)
        putJsonObject("data") {
            put("id", id()); put("channel_id", channelId); put("content", content)
            putJsonObject("user") { put("id", from) }
        }
    }
    recipients.forEach { pushToUser(it, "message.new", payload) }
}

fun StandInServer.workspaceRoutes() {
    val d = workspaceData
    fun role(ws: String, user: String?): String? = d.workspaces[ws]?.roles?.get(user)
    fun notMember() = error(403, "forbidden", "You are not a member of this workspace.")
    fun name(user: String) = accounts[user]?.displayName ?: d.bots.values.firstOrNull { it.userId == user }?.name ?: ""

    fun wsJson(ws: WorkspaceData.Ws, user: String) = buildJsonObject {
        put("id", ws.id); put("name", ws.name); put("slug", ws.slug); put("owner", ws.owner); put("my_role", ws.roles[user])
    }
    fun chJson(ch: WorkspaceData.Ch) = buildJsonObject {
        put("id", ch.id); put("name", ch.name); put("type", ch.type); put("workspace", ch.ws)
        ch.description?.let { put("description", it) }; ch.topic?.let { put("topic", it) }; put("member_count", ch.members.size)
    }
    fun dmJson(dm: WorkspaceData.Dm) = buildJsonObject {
        put("id", dm.id)
        putJsonArray("members") {
            dm.members.forEach { u ->
                add(buildJsonObject {
                    put("user_id", u); put("display_name", name(u))
                    accounts[u]?.let { put("status", it.status) }
                    d.bots.values.firstOrNull { it.userId == u }?.let { put("is_bot", true); put("bot_app_id", it.id) }
                })
            }
        }
    }
    fun memberJson(user: String, role: String) = buildJsonObject {
        put("user_id", user); put("role", role)
        accounts[user]?.let { put("display_name", it.displayName); put("email", it.email) }
        d.bots.values.firstOrNull { it.userId == user }?.let {
            put("display_name", it.name); put("bot_llm_model", it.model); put("bot_visibility", it.visibility)
        }
    }
    fun visible(ch: WorkspaceData.Ch, user: String) = ch.type != "private" || user in ch.members

    route("GET", "/workspaces") { c ->
        synchronized(d) { ok(buildJsonObject { put("workspaces", JsonArray(d.workspaces.values.filter { c.userId in it.roles }.map { wsJson(it, c.userId!!) })) }) }
    }
    route("GET", "/workspaces/{ws}/channels") { c ->
        synchronized(d) {
            val ws = c.groups[0]
            if (role(ws, c.userId) == null) return@synchronized notMember()
            ok(buildJsonObject { put("channels", JsonArray(d.channels.values.filter { it.ws == ws && visible(it, c.userId!!) }.map(::chJson))) })
        }
    }
    route("POST", "/workspaces/{ws}/channels") { c ->
        synchronized(d) {
            val ws = c.groups[0]
            if (role(ws, c.userId) == null) return@synchronized notMember()
            if (role(ws, c.userId) == "guest") return@synchronized error(403, "forbidden", "Guests can't create channels.")
            val name = c.str("name")?.trim().orEmpty()
            val type = c.str("type") ?: "public"
            when {
                !name.matches(Regex("[a-z0-9_-]{1,80}")) -> error(400, "invalid_name", "Channel names may only contain lowercase letters, numbers, hyphens and underscores.")
                type != "public" && type != "private" -> error(400, "invalid_type", "Unknown channel type.")
                d.channels.values.any { it.ws == ws && it.name == name } -> error(409, "name_taken", "A channel with this name already exists.")
                else -> ok(chJson(WorkspaceData.Ch(id(), ws, name, type, c.str("description"), mutableSetOf(c.userId!!)).also { d.channels[it.id] = it }))
            }
        }
    }
    route("GET", "/workspaces/{ws}/dms") { c ->
        synchronized(d) {
            val ws = c.groups[0]
            if (role(ws, c.userId) == null) return@synchronized notMember()
            ok(JsonArray(d.dms.values.filter { it.ws == ws && c.userId in it.members && c.userId !in it.closedBy }
                .sortedByDescending { it.lastActivity }.map(::dmJson)))
        }
    }
    route("POST", "/workspaces/{ws}/dms") { c ->
        val (dm, created) = synchronized(d) {
            val ws = c.groups[0]
            if (role(ws, c.userId) == null) return@route notMember()
            val ids = ((c.body as? JsonObject)?.get("user_ids") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            val everyone = (listOf(c.userId!!) + ids).distinct()
            if (ids.isEmpty() || everyone.any { role(ws, it) == null && d.bots.values.none { b -> b.ws == ws && b.userId == it } }) {
                return@route error(400, "invalid_members", "Pick people from this workspace.")
            }
            val existing = d.dms.values.firstOrNull { it.ws == ws && it.members.toSet() == everyone.toSet() }
            if (existing != null) { existing.closedBy -= c.userId; existing to false }
            else WorkspaceData.Dm(id(), ws, everyone.toMutableList(), lastActivity = d.tick()).also { d.dms[it.id] = it } to true
        }
        val json = synchronized(d) { dmJson(dm) }
        if (created) dm.members.filter { it != c.userId }.forEach { pushToUser(it, "dm.created", buildJsonObject { put("data", json) }) }
        ok(json)
    }
    route("POST", "/dms/{id}/close") { c ->
        synchronized(d) {
            val dm = d.dms[c.groups[0]]
            if (dm == null || c.userId !in dm.members) error(404, "not_found", "Conversation not found.") else { dm.closedBy += c.userId!!; ok() }
        }
    }
    route("POST", "/dms/{id}/leave") { c ->
        synchronized(d) {
            val dm = d.dms[c.groups[0]]
            when {
                dm == null || c.userId !in dm.members -> error(404, "not_found", "Conversation not found.")
                dm.members.size <= 2 -> error(400, "not_a_group", "You can only leave group conversations.")
                else -> { dm.members -= c.userId!!; d.unread.remove(c.userId to dm.id); ok() }
            }
        }
    }
    route("GET", "/workspaces/{ws}/members") { c ->
        synchronized(d) {
            val ws = d.workspaces[c.groups[0]]
            if (ws == null || c.userId !in ws.roles) return@synchronized notMember()
            val humans = ws.roles.map { (u, r) -> memberJson(u, r) }
            val agents = d.bots.values.filter { it.ws == ws.id }.map { memberJson(it.userId, "member") }
            ok(buildJsonObject { put("members", JsonArray(humans + agents)) })
        }
    }
    route("GET", "/workspaces/{ws}/unread-summary") { c ->
        synchronized(d) {
            val ws = c.groups[0]
            if (role(ws, c.userId) == null) return@synchronized notMember()
            val inWs = d.channels.values.filter { it.ws == ws }.map { it.id } + d.dms.values.filter { it.ws == ws }.map { it.id }
            ok(buildJsonObject {
                putJsonObject("unread_counts") {
                    inWs.forEach { id -> d.unread[c.userId!! to id]?.takeIf { it > 0 }?.let { put(id, it) } }
                }
            })
        }
    }
    route("PUT", "/channels/{id}/notification-settings") { c ->
        synchronized(d) {
            val id = c.groups[0]
            val member = d.channels[id]?.let { role(it.ws, c.userId) != null && visible(it, c.userId!!) } ?: (d.dms[id]?.members?.contains(c.userId) == true)
            val muted = ((c.body as? JsonObject)?.get("is_muted") as? JsonPrimitive)?.booleanOrNull
            val mode = c.str("notify_settings")
            when {
                !member -> error(404, "not_found", "Conversation not found.")
                muted == null || mode !in setOf("all", "mentions", "none") -> error(400, "invalid", "Invalid notification settings.")
                else -> {
                    d.notify[c.userId!! to id] = muted to mode!!
                    ok(buildJsonObject { put("is_muted", muted); put("notify_settings", mode) })
                }
            }
        }
    }
    route("GET", "/workspaces/{ws}/bots/models") { c ->
        synchronized(d) {
            if (role(c.groups[0], c.userId) == null) return@synchronized notMember()
            ok(buildJsonObject { put("models", JsonArray(d.serverModels[c.groups[0]].orEmpty().map(::JsonPrimitive))) })
        }
    }
    route("GET", "/workspaces/{ws}/llm-providers") { c ->
        synchronized(d) {
            if (role(c.groups[0], c.userId) == null) return@synchronized notMember()
            ok(buildJsonObject {
                put("providers", buildJsonArray {
                    d.llmProviders[c.groups[0]].orEmpty().forEach { (slug, models, hasKey) ->
                        add(buildJsonObject { put("slug", slug); put("name", slug.replaceFirstChar { it.uppercase() }); put("models", JsonArray(models.map(::JsonPrimitive))); put("has_key", hasKey) })
                    }
                })
            })
        }
    }
    route("GET", "/connectors/llm-models") { ok(buildJsonObject { put("providers", JsonArray(emptyList())) }) }
    route("POST", "/workspaces/{ws}/bots/workspace-bots") { c ->
        synchronized(d) {
            val ws = c.groups[0]
            if (role(ws, c.userId) == null) return@synchronized notMember()
            val name = c.str("name")?.trim().orEmpty()
            val model = c.str("model").orEmpty()
            val offered = d.serverModels[ws].orEmpty() + d.llmProviders[ws].orEmpty().filter { it.third }.flatMap { it.second }
            when {
                name.isEmpty() -> error(400, "invalid_name", "Give the agent a name.")
                model !in offered -> error(400, "invalid_model", "That model isn't available.")
                else -> {
                    val bot = WorkspaceData.Bot(id(), ws, id(), name, model, if (c.str("kind") == "private") "private" else "public", c.userId!!)
                    d.bots[bot.id] = bot
                    ok(buildJsonObject { put("id", bot.id); put("bot_app_id", bot.id); put("bot_user_id", bot.userId); put("bot_name", bot.name) })
                }
            }
        }
    }
    route("DELETE", "/workspaces/{ws}/bots/workspace-bots/{id}") { c ->
        synchronized(d) {
            val bot = d.bots.values.firstOrNull { it.ws == c.groups[0] && (it.id == c.groups[1] || it.userId == c.groups[1]) }
            val r = role(c.groups[0], c.userId)
            when {
                bot == null -> error(404, "not_found", "Agent not found.")
                bot.creator != c.userId && r != "owner" && r != "admin" -> error(403, "forbidden", "Only its creator or an admin can remove this agent.")
                else -> { d.bots.remove(bot.id); ok() }
            }
        }
    }
    // What a deep link, notification tap or ring resolves: a channel or DM the caller may read.
    route("GET", "/channels/{id}") { c ->
        val ch = conversation(c.groups[0])?.takeIf { c.userId in it.members } ?: return@route error(404, "not_found", "No such channel.")
        ok(buildJsonObject {
            put("id", ch.id); put("name", ch.name); put("type", ch.type); put("workspace", ch.ws)
            put("is_group", ch.type == "group_dm"); put("member_count", ch.members.size)
        })
    }
    route("GET", "/dms/{id}") { c ->
        synchronized(d) { d.dms[c.groups[0]]?.takeIf { c.userId in it.members }?.let { ok(dmJson(it)) } ?: error(404, "not_found", "No such conversation.") }
    }
}
