/*
 * STAND-IN routes of the profile, settings, push and quick-action area: push tokens, the user's
 * profile, status and preferences, passkeys, encryption devices, workspace invites, routines and
 * the message sends that quick actions and notification replies make. Data is kept per server in
 * [ProfileData]; every route checks the caller and answers from what was stored.
 */
package com.fenraro.stub

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What the area's routes store. Tests seed it the way other clients (web, FCM) would have. */
class ProfileData {
    class Workspace(val id: String, val name: String, val members: MutableSet<String>)
    class Channel(val id: String, val workspaceId: String, val name: String, val type: String, val members: MutableSet<String>, val bots: Set<String> = emptySet())
    class Message(val id: String, val channelId: String, val userId: String, val content: String, val created: String, val bot: Boolean)
    class Invite(val code: String, val workspaceId: String, val createdBy: String, val maxUses: Int, val expiresAt: String, var useCount: Int = 0)
    class Routine(val id: String, val workspaceId: String, val name: String, val active: Boolean, var fired: Int = 0)

    val pushTokens = LinkedHashMap<String, Pair<String, String>>() // token -> (user, device name)
    val issuedTokens = mutableListOf<String>()
    val customStatus = HashMap<String, String>()
    val preferences = HashMap<String, JsonObject>()
    val passkeys = HashMap<String, MutableList<JsonObject>>()
    val devices = HashMap<String, MutableList<JsonObject>>()
    val workspaces = LinkedHashMap<String, Workspace>()
    val channels = LinkedHashMap<String, Channel>()
    val messages = mutableListOf<Message>()
    val readMarks = mutableListOf<Pair<String, String>>() // (user, channel)
    val invites = LinkedHashMap<String, Invite>()
    val routines = LinkedHashMap<String, Routine>()

    private var clock = 0L

    /** Strictly increasing timestamps, so message order never ties. */
    @Synchronized fun stamp(): String {
        clock = maxOf(clock + 1, System.currentTimeMillis())
        return java.time.Instant.ofEpochMilli(clock).toString()
    }

    @Synchronized fun addWorkspace(name: String, vararg members: String) =
        Workspace(UUID.randomUUID().toString(), name, members.toMutableSet()).also { workspaces[it.id] = it }

    @Synchronized fun addChannel(workspace: Workspace, name: String, type: String, members: Set<String>, bots: Set<String> = emptySet()) =
        Channel(UUID.randomUUID().toString(), workspace.id, name, type, members.toMutableSet(), bots).also { channels[it.id] = it }

    @Synchronized fun addRoutine(workspace: Workspace, name: String, active: Boolean = true) =
        Routine(UUID.randomUUID().toString(), workspace.id, name, active).also { routines[it.id] = it }

    @Synchronized fun post(channel: Channel, userId: String, content: String, bot: Boolean = false) =
        Message(UUID.randomUUID().toString(), channel.id, userId, content, stamp(), bot).also { messages += it }

    @Synchronized fun addPasskey(userId: String, name: String) = passkeys.getOrPut(userId) { mutableListOf() }.add(
        buildJsonObject { put("id", UUID.randomUUID().toString()); put("name", name); put("created", stamp()) },
    )

    @Synchronized fun addDevice(userId: String, name: String, type: String) = devices.getOrPut(userId) { mutableListOf() }.add(
        buildJsonObject { put("id", UUID.randomUUID().toString()); put("user_id", userId); put("device_name", name); put("device_type", type); put("created", stamp()) },
    )
}

private val data = WeakHashMap<StandInServer, ProfileData>()

/** This server's [ProfileData]. */
val StandInServer.profileData: ProfileData get() = synchronized(data) { data.getOrPut(this) { ProfileData() } }

/** The stand-in for FCM's token service: a fresh device token, as the provider would get one. */
fun StandInServer.issuePushToken(): String = synchronized(profileData) {
    ("fcm-" + UUID.randomUUID()).also { profileData.issuedTokens += it }
}

fun StandInServer.profileRoutes() {
    val d = profileData
    fun user(id: String) = synchronized(d) {
        val json = userJson(accounts.getValue(id))
        JsonObject(json + listOfNotNull(d.customStatus[id]?.let { "custom_status" to JsonPrimitive(it) }))
    }
    fun int(c: StandInServer.Call, key: String) = ((c.body as? JsonObject)?.get(key) as? JsonPrimitive)?.intOrNull
    fun member(c: StandInServer.Call, wsId: String) = d.workspaces[wsId]?.takeIf { c.userId in it.members }
    fun canRead(c: StandInServer.Call, channelId: String) = d.channels[channelId]?.takeIf { c.userId in it.members || c.userId in (d.workspaces[it.workspaceId]?.members ?: emptySet()) && it.type == "public" }
    fun messageJson(m: ProfileData.Message) = buildJsonObject {
        put("id", m.id); put("channel_id", m.channelId); put("content", m.content); put("created", m.created)
        put("user", buildJsonObject { put("id", m.userId); put("is_bot", m.bot) })
        if (m.bot) put("bot_app_id", m.userId)
    }
    fun dmJson(ch: ProfileData.Channel) = buildJsonObject {
        put("id", ch.id)
        put("members", buildJsonArray {
            ch.members.forEach { id ->
                add(buildJsonObject {
                    put("user_id", id); put("is_bot", id in ch.bots)
                    put("display_name", accounts[id]?.displayName ?: id)
                })
            }
        })
    }

    // ── push tokens ──
    route("POST", "/notifications/push-token") { c ->
        val token = c.str("token") ?: return@route error(400, "invalid", "token is required")
        if (token !in d.issuedTokens) return@route error(400, "invalid_token", "Unknown push token.")
        synchronized(d) { d.pushTokens[token] = c.userId!! to c.str("device_name").orEmpty() }
        ok()
    }
    route("DELETE", "/notifications/push-token/{token}") { c ->
        synchronized(d) {
            if (d.pushTokens[c.groups[0]]?.first != c.userId) error(404, "not_found", "No such token.")
            else { d.pushTokens.remove(c.groups[0]); ok() }
        }
    }

    // ── profile, status, preferences ──
    route("PUT", "/users/me") { c ->
        val name = c.str("display_name")?.trim()
        if (name.isNullOrEmpty()) return@route error(400, "invalid", "Display name is required.")
        synchronized(d) {
            accounts.getValue(c.userId!!).displayName = name
            c.str("custom_status")?.let { if (it.isBlank()) d.customStatus.remove(c.userId) else d.customStatus[c.userId] = it }
        }
        ok(user(c.userId!!))
    }
    route("PUT", "/users/me/status") { c ->
        val status = c.str("status")
        if (status !in setOf("online", "away", "dnd", "offline")) return@route error(400, "invalid_status", "Unknown status.")
        synchronized(d) {
            accounts.getValue(c.userId!!).status = status!!
            c.str("custom_status")?.let { d.customStatus[c.userId] = it }
        }
        ok(user(c.userId!!))
    }
    // A client announces its presence on the lobby; the others hear it as presence.change.
    onLobbyEvent { conn, event, payload ->
        if (event != "presence.update") return@onLobbyEvent
        val status = ((payload["data"] as? JsonObject)?.get("status") as? JsonPrimitive)?.contentOrNull ?: return@onLobbyEvent
        broadcast(null, "presence.change", buildJsonObject {
            put("user_id", conn.userId); put("data", buildJsonObject { put("status", status) })
        }, except = conn.userId)
    }
    route("GET", "/users/me/preferences") { c -> ok(synchronized(d) { d.preferences[c.userId] } ?: JsonObject(emptyMap())) }
    route("PUT", "/users/me/preferences") { c ->
        val body = c.body as? JsonObject ?: return@route error(400, "invalid", "Expected an object.")
        synchronized(d) { d.preferences[c.userId!!] = JsonObject((d.preferences[c.userId] ?: JsonObject(emptyMap())) + body) }
        ok(d.preferences[c.userId])
    }

    // ── passkeys and devices ──
    route("GET", "/auth/passkeys") { c -> ok(JsonArray(synchronized(d) { d.passkeys[c.userId].orEmpty().toList() })) }
    route("DELETE", "/auth/passkeys/{id}") { c ->
        val removed = synchronized(d) { d.passkeys[c.userId]?.removeIf { it["id"]?.jsonPrimitive?.content == c.groups[0] } == true }
        if (removed) ok() else error(404, "not_found", "No such passkey.")
    }
    route("GET", "/encryption/devices") { c -> ok(JsonArray(synchronized(d) { d.devices[c.userId].orEmpty().toList() })) }
    route("DELETE", "/encryption/devices/{id}") { c ->
        val removed = synchronized(d) { d.devices[c.userId]?.removeIf { it["id"]?.jsonPrimitive?.content == c.groups[0] } == true }
        if (removed) ok() else error(404, "not_found", "No such device.")
    }

    // ── workspace invites ──
    fun inviteJson(i: ProfileData.Invite) = buildJsonObject {
        put("code", i.code); put("max_uses", i.maxUses); put("use_count", i.useCount); put("expires_at", i.expiresAt)
    }
    route("POST", "/workspaces/{id}/invite") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        val days = (int(c, "expires_in_days") ?: 7).toLong()
        val invite = ProfileData.Invite(
            UUID.randomUUID().toString().replace("-", "").take(10), c.groups[0], c.userId!!, int(c, "max_uses") ?: 0,
            java.time.Instant.ofEpochSecond(nowSeconds() + days * 86_400).toString(),
        )
        synchronized(d) { d.invites[invite.code] = invite }
        ok(inviteJson(invite))
    }
    route("GET", "/workspaces/{id}/invites") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        ok(buildJsonObject { put("invites", JsonArray(synchronized(d) { d.invites.values.filter { it.workspaceId == c.groups[0] }.map(::inviteJson) })) })
    }
    route("DELETE", "/workspaces/{id}/invites/{code}") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        synchronized(d) { if (d.invites[c.groups[1]]?.workspaceId == c.groups[0]) { d.invites.remove(c.groups[1]); ok() } else error(404, "not_found", "No such invite.") }
    }
    fun live(code: String) = d.invites[code]?.takeIf { java.time.Instant.parse(it.expiresAt).epochSecond > nowSeconds() }
    route("GET", "/invites/{code}") { c ->
        val i = synchronized(d) { live(c.groups[0]) } ?: return@route error(404, "not_found", "Invite not found.")
        ok(buildJsonObject {
            put("workspace_name", d.workspaces.getValue(i.workspaceId).name)
            put("created_by_name", accounts[i.createdBy]?.displayName)
            put("exhausted", i.maxUses > 0 && i.useCount >= i.maxUses)
        })
    }
    route("POST", "/invites/{code}/accept") { c ->
        synchronized(d) {
            val i = live(c.groups[0]) ?: return@synchronized error(404, "not_found", "Invite not found.")
            val ws = d.workspaces.getValue(i.workspaceId)
            when {
                c.userId in ws.members -> error(409, "already_member", "Already a member.")
                i.maxUses > 0 && i.useCount >= i.maxUses -> error(410, "exhausted", "This invite has no uses left.")
                else -> {
                    i.useCount++; ws.members += c.userId!!
                    ok(buildJsonObject { put("user_id", c.userId); put("display_name", accounts[c.userId]?.displayName); put("role", "member") })
                }
            }
        }
    }

    // ── what quick actions and notification actions read and write ──
    route("GET", "/workspaces") { c ->
        ok(buildJsonObject {
            put("workspaces", JsonArray(synchronized(d) {
                d.workspaces.values.filter { c.userId in it.members }.map { w -> buildJsonObject { put("id", w.id); put("name", w.name); put("slug", w.name.lowercase()) } }
            }))
        })
    }
    route("GET", "/workspaces/{id}/channels") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        ok(buildJsonObject {
            put("channels", JsonArray(synchronized(d) {
                d.channels.values.filter { it.workspaceId == c.groups[0] && it.type != "dm" && (it.type == "public" || c.userId in it.members) }
                    .map { ch -> buildJsonObject { put("id", ch.id); put("name", ch.name); put("type", ch.type); put("workspace", ch.workspaceId) } }
            }))
        })
    }
    route("GET", "/workspaces/{id}/dms") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        ok(JsonArray(synchronized(d) { d.channels.values.filter { it.workspaceId == c.groups[0] && it.type == "dm" && c.userId in it.members }.map(::dmJson) }))
    }
    // What a deep link or notification tap resolves: the channel, and the DM behind a "dm" one.
    route("GET", "/channels/{id}") { c ->
        val ch = synchronized(d) { canRead(c, c.groups[0]) } ?: return@route error(404, "not_found", "No such channel.")
        ok(buildJsonObject { put("id", ch.id); put("name", ch.name); put("type", ch.type); put("workspace", ch.workspaceId) })
    }
    route("GET", "/dms/{id}") { c ->
        val ch = synchronized(d) { canRead(c, c.groups[0])?.takeIf { it.type == "dm" } } ?: return@route error(404, "not_found", "No such conversation.")
        ok(dmJson(ch))
    }
    route("POST", "/channels/{id}/messages") { c ->
        val ch = synchronized(d) { canRead(c, c.groups[0]) } ?: return@route error(404, "not_found", "No such channel.")
        val content = c.str("content")?.trim().orEmpty()
        if (content.isEmpty()) return@route error(400, "invalid", "Message is empty.")
        val key = c.raw.getHeader("Idempotency-Key")
        val m = synchronized(d) { d.post(ch, c.userId!!, content) }
        val json = messageJson(m)
        broadcast("channel:${ch.id}", "new_message", buildJsonObject { put("message", json); key?.let { put("idempotency_key", it) } })
        ok(json)
    }
    route("GET", "/channels/{id}/messages") { c ->
        synchronized(d) { canRead(c, c.groups[0]) } ?: return@route error(404, "not_found", "No such channel.")
        val limit = c.query["limit"]?.toIntOrNull() ?: 50
        val offset = c.query["offset"]?.toIntOrNull() ?: 0
        val list = synchronized(d) { d.messages.filter { it.channelId == c.groups[0] }.reversed().drop(offset).take(limit) }
        ok(buildJsonObject { put("messages", JsonArray(list.map(::messageJson))); put("offset", offset) })
    }
    route("POST", "/channels/{id}/mark-read") { c ->
        synchronized(d) { canRead(c, c.groups[0]) } ?: return@route error(404, "not_found", "No such channel.")
        synchronized(d) { d.readMarks += c.userId!! to c.groups[0] }
        ok()
    }
    route("GET", "/workspaces/{id}/bots/routines") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        ok(buildJsonObject {
            put("routines", JsonArray(synchronized(d) {
                d.routines.values.filter { it.workspaceId == c.groups[0] }.map { r ->
                    buildJsonObject { put("id", r.id); put("name", r.name); put("bot_app_name", "Helper"); put("is_active", r.active) }
                }
            }))
        })
    }
    route("POST", "/workspaces/{id}/bots/routines/{rid}/fire") { c ->
        member(c, c.groups[0]) ?: return@route error(403, "forbidden", "Not a member of this workspace.")
        val r = synchronized(d) { d.routines[c.groups[1]]?.takeIf { it.workspaceId == c.groups[0] && it.active } }
            ?: return@route error(404, "not_found", "No such routine.")
        synchronized(d) { r.fired++ }
        ok(buildJsonObject { put("status", "queued") })
    }
}
