package com.fenraro.stub

import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Huddle data of one stand-in server: sessions, chat, connectors, agents' source channels (channels, DMs and bots are WorkspaceRoutes'). */
class HuddleStore {
    class Message(val id: String, val senderId: String, val senderName: String, val content: String, val created: String)
    class Session(
        val id: String, val channelId: String, val roomName: String, val startedBy: String, val startedByName: String,
        val withVideo: Boolean, val startedAt: Instant,
    ) {
        var endedAt: Instant? = null
        val participants = LinkedHashSet<String>()
        val participantNames = LinkedHashSet<String>()
        val messages = ArrayList<Message>()
        val attached = LinkedHashMap<String, String>() // slug -> bot app id
        val artifacts = ArrayList<JsonObject>()
    }

    val sessions = ArrayList<Session>()
    /** Connectors each user has connected: user id -> (slug -> name). */
    val connections = HashMap<String, LinkedHashMap<String, String>>()
    /** Huddle agents: bot user id -> the channel whose huddle it answers about. */
    val agentSources = HashMap<String, String>()
    val media = StandInMedia()

    fun live(channelId: String) = sessions.lastOrNull { it.channelId == channelId && it.endedAt == null }
}

private val stores = WeakHashMap<StandInServer, HuddleStore>()

/** This server's huddle data. */
val StandInServer.huddles: HuddleStore get() = synchronized(stores) { stores.getOrPut(this) { HuddleStore() } }

fun StandInServer.huddleRoutes() {
    val store = huddles
    fun name(userId: String) = accounts[userId]?.displayName ?: "Someone"
    fun sessionJson(s: HuddleStore.Session) = buildJsonObject {
        val c = conversation(s.channelId)
        put("id", s.id); put("channel", s.channelId); put("channel_name", c?.name.orEmpty()); put("channel_type", c?.type.orEmpty())
        put("participant_names", JsonArray(s.participantNames.map { JsonPrimitive(it) }))
        put("started_by", s.startedBy); put("started_by_name", s.startedByName); put("title", c?.name.orEmpty())
        put("with_video", s.withVideo); put("started_at", s.startedAt.toString())
        s.endedAt?.let { put("ended_at", it.toString()); put("duration_seconds", (it.epochSecond - s.startedAt.epochSecond).toDouble()) }
        put("participant_count", s.participants.size); put("chat_message_count", s.messages.size)
    }
    fun messageJson(m: HuddleStore.Message) = buildJsonObject {
        put("id", m.id); put("sender_id", m.senderId); put("sender_name", m.senderName); put("content", m.content); put("created", m.created)
    }
    /** The session [sid] when the caller took part in it. */
    fun mySession(sid: String, userId: String?) = store.sessions.firstOrNull { it.id == sid && userId in it.participants }
    fun page(items: List<JsonObject>, pageNo: Int, size: Int) = buildJsonObject {
        val pages = maxOf(1, (items.size + size - 1) / size)
        put("data", JsonArray(items.drop((pageNo - 1) * size).take(size)))
        put("meta", buildJsonObject { put("total_pages", pages) })
    }

    route("GET", "/users/{id}") { c ->
        val a = accounts[c.groups[0]]
        if (a == null) error(404, "not_found", "No such user.") else ok(buildJsonObject { put("id", a.id); put("display_name", a.displayName) })
    }
    route("POST", "/realtime/livekit/token") { c ->
        synchronized(store) {
            val ch = c.str("channel_id")?.let { conversation(it) } ?: return@synchronized error(404, "not_found", "No such channel.")
            val me = c.userId!!
            if (me !in ch.members) return@synchronized error(403, "forbidden", "Not a member.")
            val room = c.str("room_name").orEmpty()
            val display = c.str("display_name") ?: name(me)
            val session = store.live(ch.id) ?: HuddleStore.Session(
                UUID.randomUUID().toString(), ch.id, room, me, display,
                (c.body as? JsonObject)?.get("with_video")?.jsonPrimitive?.contentOrNull == "true", Instant.ofEpochSecond(nowSeconds()),
            ).also { store.sessions += it }
            session.participants += me; session.participantNames += display
            val device = UUID.randomUUID().toString().take(8)
            val meta = buildJsonObject { put("user_id", me); put("device_id", device) }.toString()
            ok(buildJsonObject {
                put("url", "wss://$domain/livekit"); put("token", store.media.grant(session.roomName, "$me:$device", display, meta))
                put("session_id", session.id)
            })
        }
    }
    // What the calling client announces on the lobby goes to the channel's other members' user topics.
    onLobbyEvent { conn, event, payload ->
        if (event != "huddle.started" && event != "huddle.ended") return@onLobbyEvent
        val channelId = payload["channel_id"]?.jsonPrimitive?.contentOrNull ?: return@onLobbyEvent
        val (ch, out) = synchronized(store) {
            val ch = conversation(channelId)?.takeIf { conn.userId in it.members } ?: return@onLobbyEvent
            val s = store.live(channelId)
            if (event == "huddle.ended") {
                // Only an empty room ends; the summary artifact is made from the chat.
                if (s == null || store.media.participants(s.roomName).isNotEmpty()) return@onLobbyEvent
                s.endedAt = Instant.ofEpochSecond(nowSeconds())
                s.artifacts += buildJsonObject {
                    put("id", UUID.randomUUID().toString()); put("artifact_type", "summary"); put("title", "Summary")
                    put("content", "${s.participantNames.joinToString()} met in ${ch.name}. " +
                        s.messages.joinToString(" ") { "${it.senderName}: ${it.content}" })
                    put("created", s.endedAt.toString())
                }
                ch to buildJsonObject { put("channel_id", channelId); put("data", buildJsonObject { put("channel_id", channelId) }) }
            } else {
                if (s == null) return@onLobbyEvent
                ch to buildJsonObject {
                    put("channel_id", channelId)
                    put("data", buildJsonObject {
                        put("channel_id", channelId); put("room_name", s.roomName); put("session_id", s.id); put("user_id", conn.userId)
                        put("caller_name", name(conn.userId)); put("channel_label", ch.name); put("channel_type", ch.type)
                        put("is_group", ch.type == "group_dm"); put("with_video", s.withVideo)
                    })
                }
            }
        }
        ch.members.filter { it != conn.userId }.forEach { pushToUser(it, event, out) }
    }
    route("GET", "/realtime/workspaces/{wid}/active-huddles") { c ->
        synchronized(store) {
            ok(JsonArray(store.sessions.mapNotNull { s ->
                val ch = conversation(s.channelId)?.takeIf { s.endedAt == null && it.ws == c.groups[0] && c.userId in it.members } ?: return@mapNotNull null
                buildJsonObject {
                    put("channel_id", ch.id); put("room_name", s.roomName); put("caller_name", s.startedByName); put("channel_label", ch.name)
                    put("channel_type", ch.type); put("is_group", ch.type == "group_dm"); put("with_video", s.withVideo)
                    put("started_at", s.startedAt.epochSecond.toDouble()); put("started_by", s.startedBy)
                }
            }))
        }
    }
    route("GET", "/realtime/huddles/mine") { c ->
        synchronized(store) {
            val q = c.query["q"].orEmpty().lowercase()
            val mine = store.sessions.filter { s ->
                val ch = conversation(s.channelId)
                c.userId in s.participants && ch?.ws == c.query["workspace"] && (q.isEmpty() || ch?.name.orEmpty().lowercase().contains(q))
            }.sortedByDescending { it.startedAt }
            ok(page(mine.map(::sessionJson), c.query["page"]?.toIntOrNull() ?: 1, 20))
        }
    }
    route("GET", "/realtime/huddles/{sid}/artifacts") { c ->
        synchronized(store) {
            val s = mySession(c.groups[0], c.userId) ?: return@synchronized error(404, "not_found", "No such meeting.")
            ok(JsonArray(s.artifacts))
        }
    }
    route("GET", "/realtime/huddles/{sid}/messages") { c ->
        synchronized(store) {
            val s = mySession(c.groups[0], c.userId) ?: return@synchronized error(404, "not_found", "No such huddle.")
            ok(page(s.messages.map(::messageJson), c.query["page"]?.toIntOrNull() ?: 1, c.query["limit"]?.toIntOrNull() ?: 100))
        }
    }
    route("POST", "/realtime/huddles/{sid}/messages/send") { c ->
        synchronized(store) {
            val s = mySession(c.groups[0], c.userId) ?: return@synchronized error(404, "not_found", "No such huddle.")
            val text = c.str("content")?.trim().orEmpty()
            if (text.isEmpty()) return@synchronized error(400, "empty", "Message is empty.")
            val m = HuddleStore.Message("%06d".format(s.messages.size + 1), c.userId!!, name(c.userId), text, Instant.ofEpochSecond(nowSeconds()).toString())
            s.messages += m
            ok(messageJson(m))
        }
    }
    route("GET", "/realtime/huddles/{sid}/connectors") { c ->
        synchronized(store) {
            val s = mySession(c.groups[0], c.userId) ?: return@synchronized error(404, "not_found", "No such huddle.")
            val mine = store.connections[c.userId].orEmpty()
            ok(buildJsonObject {
                put("attached", JsonArray(s.attached.keys.map { slug ->
                    buildJsonObject { put("connector_slug", slug); put("connector_name", mine[slug] ?: slug) }
                }))
                put("available", JsonArray(mine.map { (slug, n) ->
                    buildJsonObject {
                        put("connection_id", "conn-$slug"); put("connector_slug", slug); put("connector_name", n); put("already_attached", slug in s.attached)
                    }
                }))
            })
        }
    }
    route("POST", "/realtime/huddles/{sid}/connectors/attach") { c ->
        synchronized(store) {
            val s = mySession(c.groups[0], c.userId) ?: return@synchronized error(404, "not_found", "No such huddle.")
            val slug = c.str("connector_slug").orEmpty()
            val bot = workspaceData.bots[c.str("bot_app_id")] ?: return@synchronized error(404, "NOT_FOUND", "No such agent.")
            if (slug !in store.connections[c.userId].orEmpty()) return@synchronized error(400, "not_connected", "Connect $slug first.")
            s.attached[slug] = bot.id
            ok()
        }
    }
    route("POST", "/realtime/huddles/{sid}/connectors/detach") { c ->
        synchronized(store) {
            val s = mySession(c.groups[0], c.userId) ?: return@synchronized error(404, "not_found", "No such huddle.")
            if (s.attached.remove(c.str("connector_slug")) == null) error(404, "not_found", "Not attached.") else ok()
        }
    }
    // The huddle agent: a bot of the workspace that answers its creator in their DM.
    route("POST", "/workspaces/{wid}/bots") { c ->
        val source = c.str("source_channel_id") ?: return@route error(400, "invalid", "source_channel_id is required.")
        if (roleIn(c.groups[0], c.userId) == null) return@route error(403, "forbidden", "Not a member.")
        val bot = WorkspaceData.Bot(UUID.randomUUID().toString(), c.groups[0], UUID.randomUUID().toString(), c.str("name") ?: "Huddle AI",
            c.str("llm_model").orEmpty(), "private", c.userId!!)
        synchronized(workspaceData) { workspaceData.bots[bot.id] = bot }
        synchronized(store) { store.agentSources[bot.userId] = source }
        ok(buildJsonObject { put("id", bot.id); put("bot_user_id", bot.userId) })
    }
    // A message to the caller's huddle agent is answered on the user topic; ChatRoutes stores the message.
    route("POST", "/dms/{id}/messages") { c ->
        val dm = conversation(c.groups[0])?.takeIf { c.userId in it.members } ?: return@route pass
        val agent = synchronized(workspaceData) { dm.members.firstOrNull { u -> workspaceData.bots.values.any { it.userId == u && it.creator == c.userId } } }
        val (source, reply) = synchronized(store) {
            val source = agent?.let { store.agentSources[it] } ?: return@route pass
            val s = store.live(source)
            val chat = s?.messages.orEmpty()
            source to "You asked: \"${c.str("content")}\". This huddle has ${s?.participants?.size ?: 0} participants and " +
                "${chat.size} chat messages" + (chat.lastOrNull()?.let { ", the last from ${it.senderName}: ${it.content}" } ?: "") + "."
        }
        pushToUser(c.userId!!, "huddle.ai.response", buildJsonObject {
            put("channel_id", source); put("data", buildJsonObject { put("reply", reply); put("channel_id", source) })
        })
        pass
    }
}
