/*
 * STAND-IN routes of the profile, settings, push and quick-action area: push tokens, the user's
 * profile, status and preferences, passkeys, encryption devices and workspace invites. Data is kept
 * per server in [ProfileData] (workspaces and members are WorkspaceRoutes'); every route checks the
 * caller and answers from what was stored.
 */
package com.fenraro.stub

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What the area's routes store. Tests seed it the way other clients (web, FCM) would have. */
class ProfileData {
    class Invite(val code: String, val workspaceId: String, val createdBy: String, val maxUses: Int, val expiresAt: String, var useCount: Int = 0)

    val pushTokens = LinkedHashMap<String, Pair<String, String>>() // token -> (user, device name)
    val issuedTokens = mutableListOf<String>()
    val customStatus = HashMap<String, String>()
    val preferences = HashMap<String, JsonObject>()
    val passkeys = HashMap<String, MutableList<JsonObject>>()
    val devices = HashMap<String, MutableList<JsonObject>>()
    val invites = LinkedHashMap<String, Invite>()

    private var clock = 0L

    /** Strictly increasing timestamps, so creation order never ties. */
    @Synchronized fun stamp(): String {
        clock = maxOf(clock + 1, System.currentTimeMillis())
        return java.time.Instant.ofEpochMilli(clock).toString()
    }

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
    fun member(c: StandInServer.Call, wsId: String) = roleIn(wsId, c.userId)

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
            put("workspace_name", workspaceData.workspaces.getValue(i.workspaceId).name)
            put("created_by_name", accounts[i.createdBy]?.displayName)
            put("exhausted", i.maxUses > 0 && i.useCount >= i.maxUses)
        })
    }
    route("POST", "/invites/{code}/accept") { c ->
        synchronized(d) {
            val i = live(c.groups[0]) ?: return@synchronized error(404, "not_found", "Invite not found.")
            when {
                c.userId in membersOf(i.workspaceId) -> error(409, "already_member", "Already a member.")
                i.maxUses > 0 && i.useCount >= i.maxUses -> error(410, "exhausted", "This invite has no uses left.")
                else -> {
                    i.useCount++; addMember(i.workspaceId, c.userId!!)
                    ok(buildJsonObject { put("user_id", c.userId); put("display_name", accounts[c.userId]?.displayName); put("role", "member") })
                }
            }
        }
    }

}
