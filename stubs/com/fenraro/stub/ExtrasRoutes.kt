/*
 * STAND-IN routes for the conversation extras: forwarding, channel details (members,
 * topic, description, leave), channel files, uploads and authorized file downloads. Messages are
 * the conversation's own (server.chat); channels and members are the workspace's (workspaceData).
 */
package com.fenraro.stub

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.Buffer

/** Uploaded files. */
class ExtrasData {
    class StoredFile(val id: String, val channelId: String, val messageId: String?, val name: String, val mime: String, val bytes: ByteArray, val by: String)
    val files = LinkedHashMap<String, StoredFile>()
}

private val extrasStores = java.util.WeakHashMap<StandInServer, ExtrasData>()
val StandInServer.extras: ExtrasData get() = synchronized(extrasStores) { extrasStores.getOrPut(this) { ExtrasData() } }

private fun fileJson(f: ExtrasData.StoredFile) = buildJsonObject {
    put("id", f.id); put("file_name", f.name); put("mime_type", f.mime); put("file_size", f.bytes.size)
    put("url", "/api/v1/files/${f.id}/download"); put("download_url", "/api/v1/files/${f.id}/download")
}

/** Stores a file in [channelId] as if [userId] had uploaded it (tests seeding a channel's files). */
fun StandInServer.seedFile(channelId: String, userId: String, name: String, mime: String, bytes: ByteArray, messageId: String? = null): String {
    val f = ExtrasData.StoredFile(UUID.randomUUID().toString(), channelId, messageId, name, mime, bytes, userId)
    synchronized(extras) { extras.files[f.id] = f }
    messageId?.let { attachFiles(it) }
    return f.id
}

/** Puts a message's stored files on it, as the server lists them with the message. */
private fun StandInServer.attachFiles(messageId: String) {
    val list = synchronized(extras) { extras.files.values.filter { it.messageId == messageId }.map(::fileJson) }
    synchronized(chat) { chat.extra.getOrPut(messageId) { HashMap() }["files"] = JsonArray(list) }
}

/** Sets the link previews the server fetched for a message. */
fun StandInServer.seedLinkPreview(messageId: String, url: String, title: String, description: String) = synchronized(chat) {
    chat.extra.getOrPut(messageId) { HashMap() }["link_previews"] = buildJsonArray {
        add(buildJsonObject { put("url", url); put("title", title); put("description", description); put("fetch_status", "success") })
    }
}

fun StandInServer.extrasRoutes() {
    val ws = workspaceData
    /** Whether [user] may post in the channel or DM [id]. */
    fun canPost(id: String, user: String): Boolean = synchronized(ws) {
        ws.channels[id]?.let { ch -> ch.type != "private" && ws.workspaces[ch.ws]?.roles?.containsKey(user) == true || user in ch.members }
            ?: ws.dms[id]?.let { user in it.members } ?: false
    }

    // Forward: a copy (with the comment) into each destination the caller may post in; the rest are skipped.
    route("POST", "/messages/{id}/forward") { c ->
        val user = c.userId!!
        val source = synchronized(chat) { chat.find(c.groups[0]) } ?: return@route error(404, "NOT_FOUND", "No such message.")
        if (!canPost(source.channelId, user)) return@route error(403, "FORBIDDEN", "You can't see this message.")
        val targets = ((c.body as? JsonObject)?.get("channel_ids") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        val comment = c.str("comment").orEmpty()
        val forwarded = ArrayList<JsonObject>()
        val skipped = ArrayList<String>()
        for (target in targets) {
            if (!canPost(target, user)) { skipped += target; continue }
            val m = synchronized(chat) {
                val m = ChatData.Msg(
                    UUID.randomUUID().toString(), target, user, comment.ifBlank { source.content }, null,
                    buildJsonObject { put("forwarded_message_id", source.id); put("forwarded_content", source.content) },
                    Instant.ofEpochSecond(1_700_000_000 + chat.clock++).toString(),
                )
                chat.messages.getOrPut(target) { mutableListOf() } += m
                m
            }
            val body = messageJson(m)
            broadcast("channel:$target", "message.new", buildJsonObject { put("channel_id", target); put("data", body) })
            forwarded += body
        }
        ok(buildJsonObject { put("forwarded", JsonArray(forwarded)); put("skipped", JsonArray(skipped.map(::JsonPrimitive))) })
    }

    // Channel details.
    fun channelFor(c: StandInServer.Call): WorkspaceData.Ch? = synchronized(ws) { ws.channels[c.groups[0]] }
    route("GET", "/channels/{id}/members") { c ->
        val ch = channelFor(c) ?: return@route pass
        if (!canPost(ch.id, c.userId!!)) return@route error(403, "FORBIDDEN", "Not a member.")
        val members = synchronized(ws) { ch.members.toList() }
        ok(buildJsonObject {
            put("members", JsonArray(members.map { u ->
                buildJsonObject { put("user_id", u); put("display_name", accounts[u]?.displayName ?: ""); ws.workspaces[ch.ws]?.roles?.get(u)?.let { put("role", it) } }
            }))
        })
    }
    route("PUT", "/channels/{id}") { c ->
        val ch = channelFor(c) ?: return@route pass
        val user = c.userId!!
        if (user !in ch.members) return@route error(403, "FORBIDDEN", "Only members can edit the channel.")
        if (ws.workspaces[ch.ws]?.roles?.get(user) == "guest") return@route error(403, "FORBIDDEN", "Guests can't edit channels.")
        synchronized(ws) {
            c.str("topic")?.let { ch.topic = it }
            c.str("description")?.let { ch.description = it }
        }
        ok(buildJsonObject { put("id", ch.id); put("name", ch.name); ch.topic?.let { put("topic", it) }; ch.description?.let { put("description", it) } })
    }
    route("POST", "/channels/{id}/leave") { c ->
        val ch = channelFor(c) ?: return@route pass
        val removed = synchronized(ws) { ch.members.remove(c.userId!!) }
        if (!removed) error(400, "NOT_A_MEMBER", "You are not in this channel.") else ok()
    }
    route("GET", "/channels/{id}/files") { c ->
        val cid = c.groups[0]
        if (!canPost(cid, c.userId!!)) return@route error(403, "FORBIDDEN", "Not a member.")
        val limit = c.query["limit"]?.toIntOrNull() ?: 50
        val offset = c.query["offset"]?.toIntOrNull() ?: 0
        val kinds = c.query["type"]?.takeIf { it.isNotEmpty() }?.split(',')?.toSet()
        fun kind(mime: String) = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            mime == "application/zip" -> "archive"
            mime.startsWith("text/") || mime == "application/pdf" -> "document"
            else -> "other"
        }
        val all = synchronized(extras) { extras.files.values.filter { it.channelId == cid && (kinds == null || kind(it.mime) in kinds) } }.reversed()
        ok(buildJsonObject {
            put("data", JsonArray(all.drop(offset).take(limit).map(::fileJson)))
            put("meta", buildJsonObject { put("total", all.size); put("offset", offset); put("limit", limit) })
        })
    }

    // Upload after the message posted: a multipart form with channel_id, message_id and file.
    route("POST", "/files/upload") { c ->
        val boundary = c.raw.getHeader("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            ?: return@route error(400, "INVALID", "Expected a multipart form.")
        val fields = HashMap<String, String>()
        var file: Triple<String, String, ByteArray>? = null
        MultipartReader(Buffer().write(c.bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (fileName != null) file = Triple(fileName, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                else fields[name] = part.body.readUtf8()
            }
        }
        val (name, mime, bytes) = file ?: return@route error(422, "INVALID", "A file is required.")
        val cid = fields["channel_id"] ?: return@route error(422, "INVALID", "channel_id is required.")
        if (!canPost(cid, c.userId!!)) return@route error(403, "FORBIDDEN", "Not a member.")
        val mid = fields["message_id"]
        if (mid != null && synchronized(chat) { chat.find(mid) }?.userId != c.userId) return@route error(403, "FORBIDDEN", "Not your message.")
        // A repeated Idempotency-Key stores the file once.
        val key = c.raw.getHeader("Idempotency-Key")
        val existing = key?.let { synchronized(extras) { extras.files[it] } }
        val stored = existing ?: ExtrasData.StoredFile(key ?: UUID.randomUUID().toString(), cid, mid, name, mime, bytes, c.userId)
            .also { synchronized(extras) { extras.files[it.id] = it } }
        mid?.let { attachFiles(it) }
        ok(fileJson(stored))
    }
    // Downloads need the bearer of someone who can see the channel.
    route("GET", "/files/{id}/download") { c ->
        val f = synchronized(extras) { extras.files[c.groups[0]] } ?: return@route error(404, "NOT_FOUND", "No such file.")
        if (!canPost(f.channelId, c.userId!!)) return@route error(403, "FORBIDDEN", "Not a member.")
        StandInServer.Reply(200, null, mapOf("Content-Type" to f.mime), f.bytes)
    }
}
