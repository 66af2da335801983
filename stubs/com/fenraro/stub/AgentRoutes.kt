/*
 * STAND-IN routes for agents in conversations: the stand-in agent that answers in an agent DM
 * (live `agent.step` frames, then its reply; voice replies streamed as audio chunks), pending
 * actions, the agent tools (sessions, drive files, connector grants), sandbox previews, speech
 * synthesis and the legacy DM encryption (device keys, wrapped DM session keys).
 */
package com.fenraro.stub

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MultipartReader
import okio.Buffer

class AgentData {
    class Session(val id: String, val botId: String, val channelId: String, var title: String?, var active: Boolean, var updatedAt: String)
    class Drive(val id: String, val ws: String, val botId: String, val name: String)
    class DriveFile(val id: String, val driveId: String, val name: String, val mime: String, val bytes: ByteArray, val by: String, val at: String)
    class Connection(val id: String, val userId: String, val slug: String, val name: String, val emoji: String, val account: String?)
    class Perm(val id: String, val botId: String, val connectionId: String, val grantedBy: String)
    class Action(val id: String, val messageId: String, val requester: String, var status: String)
    class Sandbox(val id: String, val dmId: String, val page: String)

    val sessions = ArrayList<Session>()
    val drives = ArrayList<Drive>()
    val files = ArrayList<DriveFile>()
    val connections = ArrayList<Connection>()
    val perms = ArrayList<Perm>()
    val actions = HashMap<String, Action>()
    val sandboxes = HashMap<String, Sandbox>()
    /** Registered device public keys (X9.63) by device id, with their owner. */
    val devices = HashMap<String, Pair<String, ByteArray>>()
    /** The AES key of each encrypted DM. */
    val dmKeys = HashMap<String, ByteArray>()
    /** How long the stand-in agent spends on each step. */
    @Volatile var stepMs = 150L
    /** Whether voice replies stream their audio; when off the client synthesizes the reply itself. */
    @Volatile var voiceStreaming = true
    /** Reindex requests seen, by file id. */
    val reindexed = ArrayList<String>()
}

private val agentStores = WeakHashMap<StandInServer, AgentData>()

val StandInServer.agents: AgentData get() = synchronized(agentStores) { agentStores.getOrPut(this) { AgentData() } }

private fun newId() = UUID.randomUUID().toString()

/** A workspace agent named [name] with its own drive, and its DM with [ownerId]: (dm id, bot app id). */
fun StandInServer.addAgentDm(wsId: String, ownerId: String, name: String = "Helper"): Pair<String, String> {
    val d = workspaceData
    val (dm, bot) = synchronized(d) {
        val bot = WorkspaceData.Bot(newId(), wsId, newId(), name, "stand-in-model", "public", ownerId).also { d.bots[it.id] = it }
        WorkspaceData.Dm(newId(), wsId, mutableListOf(ownerId, bot.userId), lastActivity = d.tick()).also { d.dms[it.id] = it }.id to bot.id
    }
    synchronized(agents) { agents.drives += AgentData.Drive(newId(), wsId, bot, "$name's files") }
    return dm to bot
}

/** A connection of [userId] to an outside service, as set up in the connectors area. */
fun StandInServer.addConnection(userId: String, slug: String, name: String, emoji: String, account: String? = null): String =
    synchronized(agents) { AgentData.Connection(newId(), userId, slug, name, emoji, account).also { agents.connections += it }.id }

/** Pending actions run out of time. */
fun StandInServer.expirePendingActions() = synchronized(agents) {
    agents.actions.values.filter { it.status == "pending" }.forEach { a -> a.status = "expired"; setActionStatus(a) }
}

/** [fromUserId]'s device posts [plaintext] into the encrypted DM; [readable] false stores a ciphertext no key opens. */
fun StandInServer.seedEncryptedMessage(dmId: String, fromUserId: String, plaintext: String, readable: Boolean = true): String {
    val key = if (readable) dmKey(dmId) else ByteArray(32).also { SecureRandom().nextBytes(it) }
    val sealed = Base64.getEncoder().encodeToString(seal(key, plaintext.toByteArray()))
    val id = seedMessage(dmId, fromUserId, sealed)
    synchronized(chat) { chat.find(id)!!.extra.apply { put("encrypted", JsonPrimitive(true)); put("key_version", JsonPrimitive(1)) } }
    return id
}

private fun StandInServer.dmKey(dmId: String): ByteArray =
    synchronized(agents) { agents.dmKeys.getOrPut(dmId) { ByteArray(32).also { SecureRandom().nextBytes(it) } } }

/** AES-GCM: nonce (12) || ciphertext || tag. */
private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
    return nonce + c.doFinal(plain)
}

private fun x963(key: ECPublicKey): ByteArray {
    fun fixed(v: BigInteger) = v.toByteArray().dropWhile { it == 0.toByte() }.toByteArray().let { ByteArray(32 - it.size) + it }
    return byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)
}

private fun p256() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }

private fun publicKeyOf(x963: ByteArray): ECPublicKey? = runCatching {
    require(x963.size == 65 && x963[0] == 4.toByte())
    val params = (p256().generateKeyPair().public as ECPublicKey).params
    val point = ECPoint(BigInteger(1, x963.copyOfRange(1, 33)), BigInteger(1, x963.copyOfRange(33, 65)))
    KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params)) as ECPublicKey
}.getOrNull()

private fun StandInServer.setActionStatus(a: AgentData.Action) {
    val m = synchronized(chat) { chat.find(a.messageId) } ?: return
    synchronized(chat) {
        val meta = (m.extra["metadata"] as? JsonObject).orEmpty() + ("status" to JsonPrimitive(a.status))
        m.extra["metadata"] = JsonObject(meta)
    }
    broadcast("channel:${m.channelId}", "message.update", buildJsonObject { put("channel_id", m.channelId); put("data", messageJson(m)) })
}

fun StandInServer.agentRoutes() {
    val a = agents
    val w = workspaceData
    fun member(ws: String, user: String?) = synchronized(w) { w.workspaces[ws]?.roles?.containsKey(user) == true }
    fun botOfDm(dmId: String): WorkspaceData.Bot? = synchronized(w) {
        val dm = w.dms[dmId] ?: return@synchronized null
        w.bots.values.firstOrNull { it.userId in dm.members }
    }
    fun inDm(dmId: String, user: String?) = synchronized(w) { w.dms[dmId]?.members?.contains(user) == true }

    // ── the stand-in agent (a DM's id also serves as a channel's) ──
    for (kind in listOf("dms", "channels")) route("POST", "/$kind/{id}/messages") { c ->
        val dm = c.groups[0]
        val bot = botOfDm(dm) ?: return@route pass
        // A huddle's assistant answers through the huddle routes.
        if (c.userId == bot.userId || !inDm(dm, c.userId) || synchronized(huddles) { bot.userId in huddles.agentSources }) return@route pass
        val content = c.str("content")?.takeIf { it.isNotBlank() } ?: return@route pass
        val voice = ((c.body as? JsonObject)?.get("metadata") as? JsonObject)?.get("voice_mode")?.jsonPrimitive?.booleanOrNull == true
        Thread { agentTurn(dm, bot, c.userId!!, content, voice) }.apply { isDaemon = true }.start()
        pass // the chat routes store and deliver the user's message
    }

    // ── pending actions ──
    route("POST", "/pending-actions/{id}/resolve") { c ->
        val approved = (c.body as? JsonObject)?.get("approved")?.jsonPrimitive?.booleanOrNull
            ?: return@route error(422, "INVALID", "Say whether the action is approved.")
        val action = synchronized(a) {
            val act = a.actions[c.groups[0]] ?: return@route error(404, "NOT_FOUND", "No such action.")
            if (act.requester != c.userId) return@route error(403, "FORBIDDEN", "Only the requester can answer this.")
            if (act.status != "pending") return@route error(409, "ACTION_ALREADY_RESOLVED", "This request was already answered.")
            act.status = if (approved) "approved" else "declined"
            act
        }
        setActionStatus(action)
        ok()
    }

    // ── sessions ──
    fun sessionJson(s: AgentData.Session) = buildJsonObject {
        put("id", s.id); s.title?.let { put("title", it) }; put("is_active", s.active); put("updated_at", s.updatedAt)
    }
    fun botIn(ws: String, bot: String, user: String?) = member(ws, user) && synchronized(w) { w.bots[bot]?.ws == ws }
    route("POST", "/workspaces/{ws}/bots/{bot}/new-chat") { c ->
        val (ws, bot) = c.groups
        val ch = c.str("channel_id") ?: return@route error(422, "INVALID", "channel_id is required.")
        if (!botIn(ws, bot, c.userId) || !inDm(ch, c.userId)) return@route error(403, "FORBIDDEN", "Not your agent conversation.")
        synchronized(a) {
            a.sessions.filter { it.botId == bot && it.channelId == ch }.forEach { it.active = false }
            a.sessions += AgentData.Session(newId(), bot, ch, null, true, stamp())
        }
        ok()
    }
    route("GET", "/workspaces/{ws}/bots/{bot}/sessions") { c ->
        val (ws, bot) = c.groups
        val ch = c.query["channel_id"].orEmpty()
        if (!botIn(ws, bot, c.userId) || !inDm(ch, c.userId)) return@route error(403, "FORBIDDEN", "Not your agent conversation.")
        ok(JsonArray(synchronized(a) { a.sessions.filter { it.botId == bot && it.channelId == ch }.sortedByDescending { it.updatedAt }.map(::sessionJson) }))
    }
    route("POST", "/workspaces/{ws}/bots/{bot}/sessions/{id}/activate") { c ->
        val (ws, bot, id) = c.groups
        val ch = c.str("channel_id").orEmpty()
        if (!botIn(ws, bot, c.userId) || !inDm(ch, c.userId)) return@route error(403, "FORBIDDEN", "Not your agent conversation.")
        synchronized(a) {
            val s = a.sessions.firstOrNull { it.id == id && it.botId == bot && it.channelId == ch } ?: return@route error(404, "NOT_FOUND", "No such chat.")
            a.sessions.filter { it.botId == bot && it.channelId == ch }.forEach { it.active = it === s }
        }
        ok()
    }
    route("DELETE", "/workspaces/{ws}/bots/{bot}/sessions/{id}") { c ->
        val (ws, bot, id) = c.groups
        if (!botIn(ws, bot, c.userId)) return@route error(403, "FORBIDDEN", "Not your agent.")
        synchronized(a) {
            val s = a.sessions.firstOrNull { it.id == id && it.botId == bot } ?: return@route error(404, "NOT_FOUND", "No such chat.")
            if (!inDm(s.channelId, c.userId)) return@route error(403, "FORBIDDEN", "Not your chat.")
            a.sessions -= s
        }
        ok()
    }

    // ── drive files ──
    fun fileJson(f: AgentData.DriveFile) = buildJsonObject {
        put("id", f.id); put("file_name", f.name); put("file_size", f.bytes.size); put("mime_type", f.mime)
        put("uploaded_by_name", accounts[f.by]?.displayName); put("uploaded_at", f.at)
        put("url", "/api/v1/drive-files/${f.id}")
    }
    fun drive(ws: String, id: String, user: String?) =
        if (!member(ws, user)) null else synchronized(a) { a.drives.firstOrNull { it.id == id && it.ws == ws } }
    route("GET", "/workspaces/{ws}/drives") { c ->
        val ws = c.groups[0]
        if (!member(ws, c.userId)) return@route error(403, "FORBIDDEN", "You are not a member of this workspace.")
        ok(buildJsonObject {
            put("drives", JsonArray(synchronized(a) {
                a.drives.filter { it.ws == ws }.map { d -> buildJsonObject { put("id", d.id); put("name", d.name); put("bot_app", d.botId) } }
            }))
        })
    }
    route("GET", "/workspaces/{ws}/drives/{d}/files") { c ->
        val d = drive(c.groups[0], c.groups[1], c.userId) ?: return@route error(404, "NOT_FOUND", "No such drive.")
        ok(buildJsonObject { put("files", JsonArray(synchronized(a) { a.files.filter { it.driveId == d.id }.reversed().map(::fileJson) })) })
    }
    route("POST", "/workspaces/{ws}/drives/{d}/files") { c ->
        val d = drive(c.groups[0], c.groups[1], c.userId) ?: return@route error(404, "NOT_FOUND", "No such drive.")
        val boundary = c.raw.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return@route error(400, "INVALID", "Send the file as multipart form data.")
        var file: AgentData.DriveFile? = null
        MultipartReader(Buffer().write(c.bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                file = AgentData.DriveFile(newId(), d.id, name, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray(), c.userId!!, stamp())
            }
        }
        val f = file ?: return@route error(422, "INVALID", "A file is required.")
        synchronized(a) { a.files += f }
        ok(fileJson(f))
    }
    route("DELETE", "/workspaces/{ws}/drives/{d}/files/{id}") { c ->
        val d = drive(c.groups[0], c.groups[1], c.userId) ?: return@route error(404, "NOT_FOUND", "No such drive.")
        val removed = synchronized(a) { a.files.removeIf { it.id == c.groups[2] && it.driveId == d.id } }
        if (removed) ok() else error(404, "NOT_FOUND", "No such file.")
    }
    route("POST", "/workspaces/{ws}/drives/{d}/files/{id}/reindex") { c ->
        val d = drive(c.groups[0], c.groups[1], c.userId) ?: return@route error(404, "NOT_FOUND", "No such drive.")
        synchronized(a) {
            if (a.files.none { it.id == c.groups[2] && it.driveId == d.id }) return@route error(404, "NOT_FOUND", "No such file.")
            a.reindexed += c.groups[2]
        }
        ok()
    }

    // ── connectors ──
    fun connectionJson(k: AgentData.Connection) = buildJsonObject {
        // Every connection is reported as "active" here, whatever it holds.
        put("id", k.id); put("connector_slug", k.slug); put("status", "active"); k.account?.let { put("external_account_name", it) }
        putJsonObject("connector") { put("slug", k.slug); put("name", k.name); put("icon_emoji", k.emoji) }
    }
    fun permJson(p: AgentData.Perm) = buildJsonObject {
        val k = a.connections.firstOrNull { it.id == p.connectionId }
        put("id", p.id); put("connection_id", p.connectionId); put("granted_by_name", accounts[p.grantedBy]?.displayName)
        k?.let { put("connector_name", it.name); put("connector_slug", it.slug); put("icon_emoji", it.emoji) }
    }
    fun botVisible(bot: String, user: String?) = synchronized(w) { w.bots[bot] }?.let { member(it.ws, user) } == true
    route("GET", "/connectors/connections") { c ->
        ok(JsonArray(synchronized(a) { a.connections.filter { it.userId == c.userId }.map(::connectionJson) }))
    }
    route("GET", "/workspaces/{ws}/connectors") { c ->
        if (!member(c.groups[0], c.userId)) return@route error(403, "FORBIDDEN", "You are not a member of this workspace.")
        // This stub always lists no workspace connections, even those added with addConnection.
        ok(buildJsonObject { put("connections", JsonArray(emptyList())) })
    }
    route("GET", "/bots/{bot}/connectors") { c ->
        if (!botVisible(c.groups[0], c.userId)) return@route error(404, "NOT_FOUND", "No such agent.")
        ok(JsonArray(synchronized(a) { a.perms.filter { it.botId == c.groups[0] }.map(::permJson) }))
    }
    route("POST", "/bots/{bot}/connectors") { c ->
        val bot = c.groups[0]
        if (!botVisible(bot, c.userId)) return@route error(404, "NOT_FOUND", "No such agent.")
        val conn = c.str("connection_id")
        synchronized(a) {
            val k = a.connections.firstOrNull { it.id == conn && it.userId == c.userId } ?: return@route error(404, "NOT_FOUND", "No such connection.")
            if (a.perms.any { it.botId == bot && it.connectionId == k.id }) return@route error(409, "CONFLICT", "This agent already has that connector.")
            ok(permJson(AgentData.Perm(newId(), bot, k.id, c.userId!!).also { a.perms += it }))
        }
    }
    route("DELETE", "/bots/{bot}/connectors/{id}") { c ->
        synchronized(a) {
            val p = a.perms.firstOrNull { it.id == c.groups[1] && it.botId == c.groups[0] } ?: return@route error(404, "NOT_FOUND", "No such grant.")
            if (p.grantedBy != c.userId) return@route error(403, "FORBIDDEN", "Only who granted it can remove it.")
            a.perms -= p
        }
        ok()
    }

    // ── sandbox previews ──
    route("GET", "/sandboxes/{id}/preview-url") { c ->
        val s = synchronized(a) { a.sandboxes[c.groups[0]] } ?: return@route error(404, "NOT_FOUND", "No such sandbox.")
        if (!inDm(s.dmId, c.userId)) return@route error(403, "FORBIDDEN", "Not your sandbox.")
        ok(buildJsonObject { put("preview_url", "https://$domain/api/v1/sandboxes/${s.id}/page/") })
    }
    route("GET", "/sandboxes/{id}/page", authenticated = false) { c ->
        val s = synchronized(a) { a.sandboxes[c.groups[0]] } ?: return@route error(404, "NOT_FOUND", "No such sandbox.")
        StandInServer.Reply(200, null, mapOf("Content-Type" to "text/html"), raw = "<html><body>${s.page}</body></html>".toByteArray())
    }

    // ── speech ──
    route("POST", "/workspaces/{ws}/tts/synthesize") { c ->
        if (!member(c.groups[0], c.userId)) return@route error(403, "FORBIDDEN", "You are not a member of this workspace.")
        val text = c.str("text")?.takeIf { it.isNotBlank() } ?: return@route error(422, "INVALID", "Nothing to say.")
        // "Audio": an MP3 tag followed by the text, long enough to pass as audio.
        val audio = "ID3".toByteArray() + text.toByteArray()
        StandInServer.Reply(200, null, mapOf("Content-Type" to "audio/mpeg"), raw = audio + ByteArray((64 - audio.size).coerceAtLeast(0)))
    }

    // ── legacy DM encryption ──
    route("POST", "/encryption/devices") { c ->
        val key = runCatching { Base64.getDecoder().decode(c.str("public_key")) }.getOrNull()
        if (key == null || publicKeyOf(key) == null) return@route error(400, "INVALID_KEY", "The public key is not a P-256 point.")
        val id = newId()
        synchronized(a) { a.devices[id] = c.userId!! to key }
        val p = profileData
        synchronized(p) {
            p.devices.getOrPut(c.userId!!) { mutableListOf() } += buildJsonObject {
                put("id", id); put("user_id", c.userId); put("device_name", c.str("device_name")); put("device_type", c.str("device_type"))
                put("created", stamp())
            }
        }
        ok(buildJsonObject { put("id", id) })
    }
    route("GET", "/encryption/dms/{id}/session-key") { c ->
        val dm = c.groups[0]
        val device = synchronized(a) { a.devices[c.raw.getHeader("X-Device-ID").orEmpty()] }
            ?.takeIf { it.first == c.userId } ?: return@route error(403, "UNKNOWN_DEVICE", "This device is not registered.")
        if (!inDm(dm, c.userId)) return@route error(403, "FORBIDDEN", "Not your conversation.")
        // Wrapped for the device with a one-off server key: ECDH secret as the AES key.
        val eph = p256().generateKeyPair()
        val shared = KeyAgreement.getInstance("ECDH").run { init(eph.private); doPhase(publicKeyOf(device.second), true); generateSecret() }
        ok(buildJsonObject {
            put("encrypted_session_key", Base64.getEncoder().encodeToString(seal(shared, dmKey(dm))))
            put("key_version", 1)
            put("wrapped_by_public_key", Base64.getEncoder().encodeToString(x963(eph.public as ECPublicKey)))
        })
    }
}

/** One turn of the stand-in agent: live steps on the socket, then its reply (spoken when asked by voice). */
private fun StandInServer.agentTurn(dm: String, bot: WorkspaceData.Bot, user: String, content: String, voice: Boolean) {
    val a = agents
    // The user's message is stored by the chat routes right after this request is passed on.
    val deadline = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < deadline && synchronized(chat) { chat.messages[dm].orEmpty().none { it.userId == user && it.content == content } }) Thread.sleep(10)
    synchronized(a) {
        val s = a.sessions.firstOrNull { it.botId == bot.id && it.channelId == dm && it.active }
            ?: AgentData.Session(newId(), bot.id, dm, null, true, stamp()).also { a.sessions += it }
        if (s.title == null) s.title = content.take(60)
        s.updatedAt = stamp()
    }
    val earlier = synchronized(chat) { chat.messages[dm].orEmpty().size - 1 }
    val command = content.substringBefore(' ')
    val rest = content.substringAfter(' ', "").trim()
    val (tool, doing) = when (command) {
        "/confirm" -> "request_approval" to "Asking for approval"
        "/preview" -> "build_page" to "Building the page"
        else -> "compose_reply" to "Writing the reply"
    }
    val steps = mutableListOf(
        Triple("_thinking", "Thinking", 1), Triple("read_conversation", "Reading the conversation", 2), Triple(tool, doing, 3),
    ).map { (t, desc, n) -> linkedMapOf<String, JsonElement>("step" to JsonPrimitive(n), "tool" to JsonPrimitive(t), "description" to JsonPrimitive(desc), "status" to JsonPrimitive("pending")) }
    fun stepsJson() = JsonArray(steps.map { JsonObject(it) })
    val now = { System.currentTimeMillis() / 1000.0 }

    val reply = ChatData.Msg(newId(), dm, bot.userId, "", null, null, stamp())
    reply.extra["bot_app_id"] = JsonPrimitive(bot.id)
    reply.extra["agent_working"] = JsonPrimitive(true)
    reply.extra["agent_steps"] = stepsJson()
    synchronized(chat) { chat.messages.getOrPut(dm) { mutableListOf() } += reply }
    fun send(event: String, data: JsonObject) = broadcast("channel:$dm", event, buildJsonObject { put("channel_id", dm); put("data", data) })
    send("message.new", messageJson(reply))

    steps.forEachIndexed { i, step ->
        step["status"] = JsonPrimitive("in_progress"); step["started_at"] = JsonPrimitive(now())
        send("agent.step", buildJsonObject { put("id", reply.id); put("seq", i * 2 + 1); put("agent_working", true); put("agent_steps", stepsJson()) })
        Thread.sleep(a.stepMs)
        step["status"] = JsonPrimitive("done"); step["finished_at"] = JsonPrimitive(now())
        send("agent.step", buildJsonObject { put("id", reply.id); put("seq", i * 2 + 2); put("agent_working", true); put("agent_steps", stepsJson()) })
    }

    val text: String
    var metadata: JsonObject? = null
    when (command) {
        "/confirm" -> {
            val action = AgentData.Action(newId(), reply.id, user, "pending")
            synchronized(a) { a.actions[action.id] = action }
            text = "I need your approval first."
            metadata = buildJsonObject {
                put("type", "action_confirmation"); put("status", "pending"); put("summary", rest.ifEmpty { "Go ahead?" })
                put("pending_action_id", action.id); put("response_format", "binary")
                put("requested_by_id", user); put("requested_by_name", accounts[user]?.displayName)
            }
        }
        "/preview" -> {
            val sandbox = AgentData.Sandbox(newId(), dm, rest.ifEmpty { "Hello from the sandbox" })
            synchronized(a) { a.sandboxes[sandbox.id] = sandbox }
            text = "The page is ready."
            metadata = buildJsonObject {
                putJsonObject("sandbox_preview") { put("sandbox_id", sandbox.id); put("port", 3000); put("active", true) }
            }
        }
        else -> text = "You said: $content. I read $earlier earlier messages here."
    }
    metadata?.let { reply.extra["metadata"] = it }
    val streamed = voice && a.voiceStreaming
    if (streamed) {
        // Each sentence as its own audio chunk; the second is sent before the first.
        val sentences = text.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val order = sentences.indices.toMutableList().also { if (it.size > 1) { it[0] = 1; it[1] = 0 } }
        order.forEach { i ->
            val audio = "ID3".toByteArray() + sentences[i].toByteArray()
            send("message.update", JsonObject(messageJson(reply) + ("voice_audio_chunk" to buildJsonObject {
                put("audio_b64", Base64.getEncoder().encodeToString(audio)); put("chunk_index", i); put("sentence", sentences[i])
            })))
        }
    }
    synchronized(chat) {
        reply.content = text
        reply.extra["agent_working"] = JsonPrimitive(false)
        reply.extra["agent_steps"] = stepsJson()
    }
    val final = messageJson(reply)
    send("message.update", if (streamed) JsonObject(final + ("voice_stream_end" to JsonPrimitive(true))) else final)
}

private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
