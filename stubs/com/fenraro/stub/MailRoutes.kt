/*
 * STAND-IN: the mail server. `GET /mail/jmap-token` answers 404 until `POST /mail/provision` makes
 * the caller a mail account; the account's JMAP server (RFC 8620/8621) lives under /api/v1/mail
 * with HTTP Basic auth: the session resource, Mailbox/get, Email/query, Email/get, Thread/get,
 * Email/set, Identity/get, EmailSubmission/set (delivering to the recipients' inboxes here), and
 * blob upload and download. Mailboxes, messages and blobs are kept in memory.
 */
package com.fenraro.stub

import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** A file of an incoming test message. */
class MailFile(val name: String, val type: String, val bytes: ByteArray, val cid: String? = null)

/** What a mailbox holds, as a test reads it. */
class StoredMail(
    val id: String, val subject: String, val from: String, val to: List<String>, val cc: List<String>,
    val bcc: List<String>, val text: String?, val keywords: Set<String>, val inReplyTo: List<String>?,
    val messageId: String, val threadId: String, val files: List<MailFile>,
)

private class Blob(val type: String, val bytes: ByteArray)
private class Part(val blobId: String, val type: String, val name: String?, val size: Long, val cid: String?)
private class Addr(val name: String?, val email: String)

private class Msg(
    val id: String, val threadId: String, val messageId: String, val mailboxIds: MutableSet<String>,
    val keywords: MutableSet<String>, val from: List<Addr>, val to: List<Addr>, val cc: List<Addr>, val bcc: List<Addr>,
    val subject: String, val receivedAt: Instant, val inReplyTo: List<String>?, val references: List<String>?,
    val text: String?, val html: String?, val parts: List<Part>,
)

private class Box(val id: String, val name: String, val role: String?, val sortOrder: Int)

private class MailAccount(val id: String, val userId: String, val address: String, var password: String) {
    val identityId = UUID.randomUUID().toString()
    val boxes = listOf(
        "Inbox" to "inbox", "Drafts" to "drafts", "Sent" to "sent", "Archive" to "archive", "Trash" to "trash",
    ).mapIndexed { i, (n, r) -> Box(UUID.randomUUID().toString(), n, r, i) }
    val emails = LinkedHashMap<String, Msg>()
    val blobs = HashMap<String, Blob>()
    fun box(role: String) = boxes.first { it.role == role }
}

private class MailStore {
    val accounts = LinkedHashMap<String, MailAccount>()
    fun byAddress(address: String) = accounts.values.firstOrNull { it.address.equals(address.trim(), ignoreCase = true) }
}

private val stores: MutableMap<StandInServer, MailStore> = Collections.synchronizedMap(WeakHashMap())
private val StandInServer.mail: MailStore get() = stores.getOrPut(this) { MailStore() }

private class MethodError(val type: String, val description: String) : Exception(description)

private val ADDRESS = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Delivers a message from outside into [to]'s inbox (as another mail server would); returns its id. */
fun StandInServer.deliverMail(
    to: String, from: String, subject: String, text: String? = null, html: String? = null,
    files: List<MailFile> = emptyList(), inReplyTo: String? = null, receivedAt: Instant = Instant.now(),
): String = synchronized(mail) {
    val acct = mail.byAddress(to) ?: error("no mail account $to")
    val parts = files.map { f -> Part(addBlob(acct, f.type, f.bytes), f.type, f.name, f.bytes.size.toLong(), f.cid) }
    val refs = inReplyTo?.let { listOf(it) }
    val msg = Msg(
        UUID.randomUUID().toString(), threadFor(acct, refs), "<${UUID.randomUUID()}@outside.example>",
        mutableSetOf(acct.box("inbox").id), mutableSetOf(), listOf(Addr(null, from)), listOf(Addr(null, to)),
        emptyList(), emptyList(), subject, receivedAt, refs, refs, text, html, parts,
    )
    acct.emails[msg.id] = msg
    msg.id
}

/** The messages in [address]'s mailbox of [role], newest first. */
fun StandInServer.mailIn(address: String, role: String): List<StoredMail> = synchronized(mail) {
    val acct = mail.byAddress(address) ?: return emptyList()
    acct.emails.values.filter { acct.box(role).id in it.mailboxIds }.sortedByDescending { it.receivedAt }.map { m ->
        StoredMail(
            m.id, m.subject, m.from.firstOrNull()?.email.orEmpty(), m.to.map { it.email }, m.cc.map { it.email },
            m.bcc.map { it.email }, m.text, m.keywords.toSet(), m.inReplyTo, m.messageId, m.threadId,
            m.parts.map { p -> MailFile(p.name.orEmpty(), p.type, acct.blobs.getValue(p.blobId).bytes, p.cid) },
        )
    }
}

/** Gives [address]'s mail account a new password (as a credential rotation on the mail server would). */
fun StandInServer.rotateMailPassword(address: String) = synchronized(mail) {
    mail.byAddress(address)!!.password = UUID.randomUUID().toString()
}

private fun addBlob(acct: MailAccount, type: String, bytes: ByteArray): String =
    UUID.randomUUID().toString().also { acct.blobs[it] = Blob(type, bytes) }

/** The thread of the message that [refs] point at, or a new one. */
private fun threadFor(acct: MailAccount, refs: List<String>?): String =
    refs.orEmpty().firstNotNullOfOrNull { r -> acct.emails.values.firstOrNull { it.messageId == r }?.threadId }
        ?: UUID.randomUUID().toString()

fun StandInServer.mailRoutes() {
    val base = { "https://$domain/api/v1/mail" }

    fun credentials(a: MailAccount) = buildJsonObject {
        put("jmap_url", base()); put("mail_address", a.address); put("password", a.password); put("account_id", a.id)
    }
    route("GET", "/mail/jmap-token") { c ->
        synchronized(mail) { mail.accounts[c.userId] }?.let { ok(credentials(it)) }
            ?: error(404, "not_found", "No mail account for this user.")
    }
    route("POST", "/mail/provision") { c ->
        val email = accounts.getValue(c.userId!!).email
        val a = synchronized(mail) {
            mail.accounts.getOrPut(c.userId!!) { MailAccount(UUID.randomUUID().toString(), c.userId, email, UUID.randomUUID().toString()) }
        }
        ok(buildJsonObject { put("mail_address", a.address) })
    }

    /** The mail account that the call's Basic credentials (full address or local part) open. */
    fun basic(c: StandInServer.Call): MailAccount? {
        val header = c.raw.getHeader("Authorization") ?: return null
        if (!header.startsWith("Basic ")) return null
        val (user, pass) = String(Base64.getDecoder().decode(header.removePrefix("Basic "))).split(':', limit = 2)
            .let { if (it.size == 2) it[0] to it[1] else return null }
        return synchronized(mail) {
            mail.accounts.values.firstOrNull {
                (it.address.equals(user, true) || it.address.substringBefore('@').equals(user, true)) && it.password == pass
            }
        }
    }
    val unauthorized = StandInServer.Reply(401, buildJsonObject { put("type", "about:blank"); put("status", 401); put("detail", "Authentication failed.") },
        mapOf("WWW-Authenticate" to "Basic realm=\"mail\""))

    route("GET", "/mail/jmap/session", authenticated = false) { c ->
        val a = basic(c) ?: return@route unauthorized
        val caps = buildJsonObject {
            put("urn:ietf:params:jmap:core", buildJsonObject {
                // The advertised maxSizeUpload is never checked by the upload route, while a JMAP
                // server rejects an upload larger than the limit it advertises.
                put("maxSizeUpload", 50_000_000); put("maxCallsInRequest", 16); put("maxObjectsInGet", 500)
            })
            put("urn:ietf:params:jmap:mail", JsonObject(emptyMap())); put("urn:ietf:params:jmap:submission", JsonObject(emptyMap()))
        }
        ok(buildJsonObject {
            put("capabilities", caps)
            put("accounts", buildJsonObject {
                put(a.id, buildJsonObject {
                    put("name", a.address); put("isPersonal", true); put("isReadOnly", false)
                    put("accountCapabilities", buildJsonObject {
                        put("urn:ietf:params:jmap:mail", JsonObject(emptyMap())); put("urn:ietf:params:jmap:submission", JsonObject(emptyMap()))
                    })
                })
            })
            put("primaryAccounts", buildJsonObject {
                put("urn:ietf:params:jmap:mail", a.id); put("urn:ietf:params:jmap:submission", a.id)
            })
            put("username", a.address)
            put("apiUrl", base() + "/jmap/")
            put("downloadUrl", base() + "/jmap/download/{accountId}/{blobId}/{name}?accept={type}")
            put("uploadUrl", base() + "/jmap/upload/{accountId}/")
            put("eventSourceUrl", base() + "/jmap/eventsource/")
            put("state", "1")
        })
    }
    // The request's using list is never read, so an unknown capability does not get the
    // unknownCapability error that a JMAP server sends.
    route("POST", "/mail/jmap", authenticated = false) { c ->
        val a = basic(c) ?: return@route unauthorized
        val req = c.body as? JsonObject
            ?: return@route StandInServer.Reply(400, buildJsonObject { put("type", "urn:ietf:params:jmap:error:notRequest"); put("status", 400) })
        ok(synchronized(mail) { JmapApi(this, a).run(req) })
    }
    route("POST", "/mail/jmap/upload/{account}", authenticated = false) { c ->
        val a = basic(c) ?: return@route unauthorized
        if (a.id != c.groups[0]) return@route StandInServer.Reply(403, buildJsonObject { put("status", 403); put("detail", "Not your account.") })
        val type = c.raw.getHeader("Content-Type")?.substringBefore(';')?.trim() ?: "application/octet-stream"
        val id = synchronized(mail) { addBlob(a, type, c.bytes) }
        StandInServer.Reply(201, buildJsonObject { put("accountId", a.id); put("blobId", id); put("type", type); put("size", c.bytes.size) })
    }
    route("GET", "/mail/jmap/download/{account}/{blob}/{name}", authenticated = false) { c ->
        val a = basic(c) ?: return@route unauthorized
        val blob = synchronized(mail) { a.blobs[c.groups[1]] }
        if (a.id != c.groups[0] || blob == null) return@route StandInServer.Reply(404, buildJsonObject { put("status", 404); put("detail", "No such blob.") })
        StandInServer.Reply(200, null, mapOf("Content-Type" to (c.query["accept"] ?: blob.type)), raw = blob.bytes)
    }
}

/** One JMAP API request for one account (RFC 8620 §3), run under the store's lock. */
private class JmapApi(private val server: StandInServer, private val acct: MailAccount) {
    private val responses = mutableListOf<JsonArray>()
    /** Creation ids of this request (`draft1`, `submission1`) to the ids they got. */
    private val created = HashMap<String, String>()
    private val submissions = HashMap<String, String>()

    fun run(req: JsonObject): JsonObject {
        (req["methodCalls"] as? JsonArray).orEmpty().forEach { call ->
            val c = call as? JsonArray ?: return@forEach
            val name = (c[0] as JsonPrimitive).content
            val callId = (c[2] as JsonPrimitive).content
            val reply = try {
                listOf(name to dispatch(name, resolve(c[1] as JsonObject)))
            } catch (e: MethodError) {
                listOf("error" to buildJsonObject { put("type", e.type); put("description", e.description) })
            }
            reply.forEach { (n, args) -> responses += buildJsonArray { add(JsonPrimitive(n)); add(args); add(JsonPrimitive(callId)) } }
            extra.forEach { (n, args) -> responses += buildJsonArray { add(JsonPrimitive(n)); add(args); add(JsonPrimitive(callId)) } }
            extra.clear()
        }
        return buildJsonObject { put("methodResponses", JsonArray(responses)); put("sessionState", "1") }
    }

    /** Implicit responses (the Email/set of onSuccessUpdateEmail) following the current one. */
    private val extra = mutableListOf<Pair<String, JsonObject>>()

    /** Replaces `#name` result references with the values they point at (RFC 8620 §3.7). */
    private fun resolve(args: JsonObject): JsonObject = JsonObject(args.entries.associate { (k, v) ->
        if (!k.startsWith("#")) return@associate k to v
        val ref = v as JsonObject
        val of = ref.s("resultOf"); val name = ref.s("name")
        val r = responses.lastOrNull { (it[2] as JsonPrimitive).content == of && (it[0] as JsonPrimitive).content == name }
            ?: throw MethodError("invalidResultReference", "No result for $of/$name")
        k.removePrefix("#") to (pointer(r[1], ref.s("path").orEmpty().split('/').drop(1))
            ?: throw MethodError("invalidResultReference", "Bad path"))
    })

    private fun pointer(el: JsonElement?, tokens: List<String>): JsonElement? {
        if (tokens.isEmpty()) return el
        val t = tokens[0]; val rest = tokens.drop(1)
        return when {
            el is JsonArray && t == "*" -> JsonArray(el.flatMap { pointer(it, rest).let { r -> if (r is JsonArray) r else listOfNotNull(r) } })
            el is JsonArray -> pointer(t.toIntOrNull()?.let { el.getOrNull(it) }, rest)
            el is JsonObject -> pointer(el[t], rest)
            else -> null
        }
    }

    private fun dispatch(name: String, args: JsonObject): JsonObject {
        if (args.s("accountId") != acct.id) throw MethodError("accountNotFound", "Unknown account")
        return when (name) {
            "Mailbox/get" -> get(args, acct.boxes.associateBy { it.id }) { box(it) }
            "Email/query" -> query(args)
            "Email/get" -> emailGet(args)
            "Thread/get" -> get(args, acct.emails.values.groupBy { it.threadId }) { msgs ->
                buildJsonObject {
                    put("id", msgs.first().threadId)
                    put("emailIds", JsonArray(msgs.sortedBy { it.receivedAt }.map { JsonPrimitive(it.id) }))
                }
            }
            "Identity/get" -> get(args, mapOf(acct.identityId to acct)) {
                buildJsonObject { put("id", acct.identityId); put("name", acct.address.substringBefore('@')); put("email", acct.address); put("mayDelete", false) }
            }
            "Email/set" -> emailSet(args)
            "EmailSubmission/set" -> submissionSet(args)
            else -> throw MethodError("unknownMethod", "Unknown method $name")
        }
    }

    private fun <T> get(args: JsonObject, all: Map<String, T>, json: (T) -> JsonObject): JsonObject {
        val ids = (args["ids"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: all.keys.toList()
        return buildJsonObject {
            // Every /get here reports state "1" and ignores the properties argument, returning
            // whole objects; on a JMAP server the state changes with the data and only the
            // requested properties come back.
            put("accountId", acct.id); put("state", "1")
            put("list", JsonArray(ids.mapNotNull { all[it]?.let(json) }))
            put("notFound", JsonArray(ids.filter { it !in all }.map { JsonPrimitive(it) }))
        }
    }

    private fun box(b: Box) = buildJsonObject {
        val inBox = acct.emails.values.filter { b.id in it.mailboxIds }
        put("id", b.id); put("name", b.name); put("role", b.role); put("parentId", JsonNull); put("sortOrder", b.sortOrder)
        put("totalEmails", inBox.size); put("unreadEmails", inBox.count { "\$seen" !in it.keywords })
        put("totalThreads", inBox.map { it.threadId }.distinct().size)
        put("unreadThreads", inBox.filter { "\$seen" !in it.keywords }.map { it.threadId }.distinct().size)
    }

    private fun query(args: JsonObject): JsonObject {
        // Only inMailbox and text are read from the filter, and other conditions and operators are
        // ignored; a JMAP server applies them or answers unsupportedFilter.
        val filter = args["filter"] as? JsonObject
        val inMailbox = filter?.s("inMailbox")
        val text = filter?.s("text")?.lowercase()
        var found = acct.emails.values.filter { m ->
            (inMailbox == null || inMailbox in m.mailboxIds) && (text == null || listOfNotNull(
                m.subject, m.text, m.html, *(m.from + m.to + m.cc).flatMap { listOfNotNull(it.name, it.email) }.toTypedArray(),
            ).any { it.lowercase().contains(text) })
        }.sortedBy { it.receivedAt }
        // Only isAscending of the first comparator is read, and the order is always by receivedAt;
        // JMAP sorts by the named property and answers unsupportedSort for one it can't sort by.
        val ascending = ((args["sort"] as? JsonArray)?.firstOrNull() as? JsonObject)?.get("isAscending")
            ?.let { (it as JsonPrimitive).booleanOrNull } ?: true
        if (!ascending) found = found.reversed()
        // position is taken as a plain offset and anchor is never read; in JMAP a negative
        // position counts back from the end of the results.
        val position = (args["position"] as? JsonPrimitive)?.intOrNull ?: 0
        val limit = (args["limit"] as? JsonPrimitive)?.intOrNull ?: found.size
        return buildJsonObject {
            put("accountId", acct.id); put("queryState", "1"); put("canCalculateChanges", false)
            put("position", position); put("total", found.size)
            put("ids", JsonArray(found.drop(position).take(limit).map { JsonPrimitive(it.id) }))
        }
    }

    private fun emailGet(args: JsonObject): JsonObject {
        val props = (args["properties"] as? JsonArray)?.map { (it as JsonPrimitive).content }
            ?: listOf("id", "blobId", "threadId", "mailboxIds", "keywords", "size", "receivedAt", "messageId", "inReplyTo",
                "references", "from", "to", "cc", "bcc", "subject", "preview", "hasAttachment", "textBody", "htmlBody", "attachments")
        val bodyProps = (args["bodyProperties"] as? JsonArray)?.map { (it as JsonPrimitive).content }
            ?: listOf("partId", "blobId", "size", "name", "type", "disposition", "cid")
        val fetchText = (args["fetchTextBodyValues"] as? JsonPrimitive)?.booleanOrNull == true
        val fetchHtml = (args["fetchHTMLBodyValues"] as? JsonPrimitive)?.booleanOrNull == true
        val max = (args["maxBodyValueBytes"] as? JsonPrimitive)?.intOrNull ?: 0
        val ids = (args["ids"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: acct.emails.keys.toList()
        val list = ids.mapNotNull { acct.emails[it] }.map { m ->
            // The values the fetch flags ask for come with the email even when its properties leave them out.
            val withValues = if ((fetchText || fetchHtml) && "bodyValues" !in props) props + "bodyValues" else props
            JsonObject(withValues.associateWith { p -> property(m, p, bodyProps, fetchText, fetchHtml, max) })
        }
        return buildJsonObject {
            put("accountId", acct.id); put("state", "1"); put("list", JsonArray(list))
            put("notFound", JsonArray(ids.filter { it !in acct.emails }.map { JsonPrimitive(it) }))
        }
    }

    private fun addrs(list: List<Addr>) = JsonArray(list.map { a -> buildJsonObject { put("name", a.name); put("email", a.email) } })
    private fun strings(list: List<String>?) = list?.let { JsonArray(it.map(::JsonPrimitive)) } ?: JsonNull

    /** Body parts: 1 = text, 2 = html, then the attachments. */
    private fun textPart(m: Msg) = m.text?.let { JsonObject(mapOf("partId" to JsonPrimitive("1"), "type" to JsonPrimitive("text/plain"))) }
    /**
     * Text and HTML body parts carry only partId and type, whatever bodyProperties asks for; JMAP
     * fills in the requested properties, such as blobId and size.
     */
    private fun htmlPart(m: Msg) = m.html?.let { JsonObject(mapOf("partId" to JsonPrimitive("2"), "type" to JsonPrimitive("text/html"))) }

    /**
     * Any property not listed below, blobId among them, gives null here; JMAP gives every email a
     * blob id and answers an unknown property with invalidArguments.
     */
    private fun property(m: Msg, p: String, bodyProps: List<String>, fetchText: Boolean, fetchHtml: Boolean, max: Int): JsonElement = when (p) {
        "id" -> JsonPrimitive(m.id)
        "threadId" -> JsonPrimitive(m.threadId)
        "mailboxIds" -> JsonObject(m.mailboxIds.associateWith { JsonPrimitive(true) })
        "keywords" -> JsonObject(m.keywords.associateWith { JsonPrimitive(true) })
        "receivedAt" -> JsonPrimitive(m.receivedAt.toString())
        "messageId" -> strings(listOf(m.messageId))
        "inReplyTo" -> strings(m.inReplyTo)
        "references" -> strings(m.references)
        "from" -> addrs(m.from)
        "to" -> addrs(m.to)
        "cc" -> addrs(m.cc)
        "bcc" -> addrs(m.bcc)
        "subject" -> JsonPrimitive(m.subject)
        "preview" -> JsonPrimitive((m.text ?: m.html?.replace(Regex("<[^>]*>"), " ")).orEmpty().replace(Regex("\\s+"), " ").trim().take(256))
        "hasAttachment" -> JsonPrimitive(m.parts.any { it.cid == null })
        "size" -> JsonPrimitive((m.text?.length ?: 0) + (m.html?.length ?: 0) + m.parts.sumOf { it.size })
        "textBody" -> JsonArray(listOfNotNull(textPart(m)))
        "htmlBody" -> JsonArray(listOfNotNull(htmlPart(m)))
        "attachments" -> JsonArray(m.parts.mapIndexed { i, a ->
            JsonObject(bodyProps.associateWith { bp ->
                when (bp) {
                    "partId" -> JsonPrimitive("${i + 3}"); "blobId" -> JsonPrimitive(a.blobId); "type" -> JsonPrimitive(a.type)
                    "name" -> JsonPrimitive(a.name); "size" -> JsonPrimitive(a.size)
                    "cid" -> a.cid?.let { JsonPrimitive("<$it>") } ?: JsonNull
                    "disposition" -> JsonPrimitive(if (a.cid != null) "inline" else "attachment")
                    else -> JsonNull
                }
            })
        })
        "bodyValues" -> bodyValues(m, fetchText, fetchHtml, max)
        else -> JsonNull
    }

    private fun bodyValues(m: Msg, fetchText: Boolean, fetchHtml: Boolean, max: Int): JsonObject = buildJsonObject {
        fun value(id: String, v: String) = put(id, buildJsonObject {
            // The cut counts characters, not the UTF-8 octets that maxBodyValueBytes counts in
            // JMAP.
            val cut = max > 0 && v.length > max
            put("value", if (cut) v.take(max) else v); put("isEncodingProblem", false); put("isTruncated", cut)
        })
        if (fetchText) m.text?.let { value("1", it) }
        if (fetchHtml) m.html?.let { value("2", it) }
    }

    private fun emailSet(args: JsonObject): JsonObject {
        val createdOut = LinkedHashMap<String, JsonElement>(); val notCreated = LinkedHashMap<String, JsonElement>()
        (args["create"] as? JsonObject)?.forEach { (cid, v) ->
            try {
                val m = createEmail(v as JsonObject)
                acct.emails[m.id] = m; created[cid] = m.id
                // The reply gives the email id as blobId and a size of 0; a JMAP server reports
                // the stored message's own blob id and size.
                createdOut[cid] = buildJsonObject { put("id", m.id); put("blobId", m.id); put("threadId", m.threadId); put("size", 0) }
            } catch (e: MethodError) {
                notCreated[cid] = setError(e)
            }
        }
        val (updated, notUpdated) = update(args["update"] as? JsonObject)
        val destroy = (args["destroy"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        val destroyed = destroy.filter { acct.emails.remove(it) != null }
        return buildJsonObject {
            // The states are fixed, "1" to "2" on every call, and ifInState is not checked; a JMAP
            // server moves the state on with each change and answers a mismatch with
            // stateMismatch.
            put("accountId", acct.id); put("oldState", "1"); put("newState", "2")
            put("created", JsonObject(createdOut)); put("notCreated", JsonObject(notCreated))
            put("updated", updated); put("notUpdated", notUpdated)
            put("destroyed", JsonArray(destroyed.map(::JsonPrimitive)))
            put("notDestroyed", JsonObject((destroy - destroyed.toSet()).associateWith { setError(MethodError("notFound", "No such email")) }))
        }
    }

    private fun setError(e: MethodError) = buildJsonObject { put("type", e.type); put("description", e.description) }

    private fun update(patches: JsonObject?): Pair<JsonObject, JsonObject> {
        val ok = LinkedHashMap<String, JsonElement>(); val bad = LinkedHashMap<String, JsonElement>()
        patches?.forEach { (rawId, patch) ->
            val id = if (rawId.startsWith("#")) created[rawId.drop(1)] ?: rawId else rawId
            val m = acct.emails[id]
            if (m == null) { bad[id] = setError(MethodError("notFound", "No such email")); return@forEach }
            val boxes = m.mailboxIds.toMutableSet(); val keywords = m.keywords.toMutableSet()
            (patch as JsonObject).forEach { (path, v) ->
                val on = (v as? JsonPrimitive)?.booleanOrNull == true
                // Paths other than mailboxIds and keywords are skipped without error; JMAP treats
                // the other email properties as immutable and answers invalidProperties.
                when {
                    path == "mailboxIds" -> { boxes.clear(); boxes += (v as JsonObject).keys }
                    path == "keywords" -> { keywords.clear(); keywords += (v as JsonObject).keys }
                    path.startsWith("mailboxIds/") -> path.removePrefix("mailboxIds/").let { if (on) boxes += it else boxes -= it }
                    path.startsWith("keywords/") -> path.removePrefix("keywords/").let { if (on) keywords += it else keywords -= it }
                }
            }
            if (boxes.isEmpty() || boxes.any { b -> acct.boxes.none { it.id == b } }) {
                bad[id] = setError(MethodError("invalidProperties", "mailboxIds must name existing mailboxes")); return@forEach
            }
            m.mailboxIds.clear(); m.mailboxIds += boxes; m.keywords.clear(); m.keywords += keywords
            ok[id] = JsonNull
        }
        return JsonObject(ok) to JsonObject(bad)
    }

    private fun JsonObject.addrList(key: String) = (this[key] as? JsonArray).orEmpty().map {
        val o = it as JsonObject; Addr(o.s("name"), o.s("email").orEmpty())
    }

    private fun createEmail(o: JsonObject): Msg {
        val values = o["bodyValues"] as? JsonObject
        fun body(key: String) = ((o[key] as? JsonArray)?.firstOrNull() as? JsonObject)?.s("partId")
            ?.let { (values?.get(it) as? JsonObject)?.s("value") }
        val boxes = (o["mailboxIds"] as? JsonObject)?.keys.orEmpty()
        if (boxes.isEmpty() || boxes.any { b -> acct.boxes.none { it.id == b } }) throw MethodError("invalidProperties", "mailboxIds must name existing mailboxes")
        val parts = (o["attachments"] as? JsonArray).orEmpty().map { p ->
            val a = p as JsonObject
            val blobId = a.s("blobId") ?: throw MethodError("invalidProperties", "attachment without blobId")
            val blob = acct.blobs[blobId] ?: throw MethodError("blobNotFound", "No such blob $blobId")
            Part(blobId, a.s("type") ?: blob.type, a.s("name"), blob.bytes.size.toLong(), a.s("cid"))
        }
        val inReplyTo = (o["inReplyTo"] as? JsonArray)?.map { (it as JsonPrimitive).content }
        val references = (o["references"] as? JsonArray)?.map { (it as JsonPrimitive).content }
        // receivedAt is always the current time, even when the create names one, which JMAP would
        // keep.
        return Msg(
            UUID.randomUUID().toString(), threadFor(acct, references ?: inReplyTo), "<${UUID.randomUUID()}@${acct.address.substringAfter('@')}>",
            boxes.toMutableSet(), (o["keywords"] as? JsonObject)?.keys.orEmpty().toMutableSet(),
            o.addrList("from"), o.addrList("to"), o.addrList("cc"), o.addrList("bcc"),
            o.s("subject").orEmpty(), Instant.now(), inReplyTo, references, body("textBody"), body("htmlBody"), parts,
        )
    }

    private fun submissionSet(args: JsonObject): JsonObject {
        val createdOut = LinkedHashMap<String, JsonElement>(); val notCreated = LinkedHashMap<String, JsonElement>()
        (args["create"] as? JsonObject)?.forEach { (cid, v) ->
            val o = v as JsonObject
            try {
                val emailRef = o.s("emailId").orEmpty()
                val m = acct.emails[if (emailRef.startsWith("#")) created[emailRef.drop(1)].orEmpty() else emailRef]
                    ?: throw MethodError("invalidProperties", "No such email")
                if (o.s("identityId") != acct.identityId) throw MethodError("invalidProperties", "Unknown identity")
                // The envelope property is never read; recipients always come from to, cc and bcc,
                // which JMAP does only when the envelope is null.
                val rcpts = (m.to + m.cc + m.bcc).map { it.email.trim() }.filter { it.isNotEmpty() }.distinct()
                val invalid = rcpts.filterNot { ADDRESS.matches(it) }
                if (invalid.isNotEmpty()) throw MethodError("invalidRecipients", "Not a valid address: ${invalid.joinToString(", ")}")
                if (rcpts.isEmpty()) throw MethodError("noRecipients", "The message has no recipients.")
                rcpts.forEach { deliver(m, it) }
                val id = UUID.randomUUID().toString()
                submissions[cid] = m.id
                createdOut[cid] = buildJsonObject { put("id", id); put("sendAt", Instant.now().toString()); put("undoStatus", "final") }
            } catch (e: MethodError) {
                notCreated[cid] = setError(e)
            }
        }
        (args["onSuccessUpdateEmail"] as? JsonObject)?.let { patches ->
            val mapped = JsonObject(patches.entries.mapNotNull { (k, v) ->
                submissions[k.removePrefix("#")]?.let { it to v }
            }.toMap())
            val (updated, notUpdated) = update(mapped)
            // Only onSuccessUpdateEmail is handled; onSuccessDestroyEmail, which JMAP also runs
            // after a successful submission, is never read.
            extra += "Email/set" to buildJsonObject {
                put("accountId", acct.id); put("oldState", "2"); put("newState", "3"); put("updated", updated); put("notUpdated", notUpdated)
            }
        }
        return buildJsonObject {
            put("accountId", acct.id); put("oldState", "1"); put("newState", "2")
            put("created", JsonObject(createdOut)); put("notCreated", JsonObject(notCreated))
        }
    }

    /** Puts a copy of [m] into the inbox of the account at [address], if it is one of ours. */
    private fun deliver(m: Msg, address: String) {
        val to = server.mail.byAddress(address) ?: return
        val parts = m.parts.map { p -> Part(addBlob(to, p.type, acct.blobs.getValue(p.blobId).bytes), p.type, p.name, p.size, p.cid) }
        val copy = Msg(
            UUID.randomUUID().toString(), threadFor(to, m.references ?: m.inReplyTo), m.messageId, mutableSetOf(to.box("inbox").id),
            mutableSetOf(), m.from, m.to, m.cc, emptyList(), m.subject, Instant.now(), m.inReplyTo, m.references, m.text, m.html, parts,
        )
        to.emails[copy.id] = copy
    }
}

private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
