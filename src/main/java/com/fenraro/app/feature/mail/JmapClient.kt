/*
 * Talks to a JMAP mail server over OkHttp. configure stores a validated endpoint and credentials,
 * and fetchSession resolves the account id, retrying once with a different Basic auth user name on
 * HTTP 401. Most later operations go through call, which wraps method-call triples in one request
 * envelope and posts it to /jmap/; batches chain calls by referencing earlier results by call id,
 * so a query and its fetch take one round trip. Blobs use separate upload and download endpoints,
 * and sendEmail creates a draft and submits it in one batch, destroying the draft if submission
 * fails. The volatile state must be set in order: configure, then fetchSession, then any other
 * operation, otherwise they throw JmapException.
 */
package com.fenraro.app.feature.mail

import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.feature.mail.Email.Companion.int
import com.fenraro.app.feature.mail.Email.Companion.str
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Minimal JMAP client (RFC 8621), authenticating with HTTP Basic using the
 * user's email address (or its local part) and mail password. Read/flag/move
 * operations use JMAP Mail and sending uses `Email/set` + `EmailSubmission/set`.
 */
class JmapClient(
    http: OkHttpClient = OkHttpClient(),
    private val allowCleartext: Boolean = false,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The builder keeps the passed client's settings and overrides timeouts and redirects. With
     * redirects off, a 3xx response reaches the read callbacks as unsuccessful and becomes a
     * JmapException, so it is never followed with the Authorization header.
     */
    private val client = http.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Null until configure. authHeader reads it when each request is built.
     */
    @Volatile
    private var credentials: JmapCredentials? = null

    /**
     * Parsed endpoint with trailing slashes removed; url and downloadBlob build every request
     * address from it.
     */
    @Volatile
    private var base: HttpUrl? = null

    /**
     * Set only by fetchSession and reset to null by configure and clear; while it is null,
     * account() makes every JMAP operation throw.
     */
    @Volatile
    var accountId: String? = null
        private set

    /**
     * Whether the full email address is used as the Basic auth user. [fetchSession]
     * switches to the local part when the server answers HTTP 401 to the full address.
     */
    @Volatile
    private var useFullEmailAuth = true

    /** Forget all state (e.g. on account switch or logout). */
    fun clear() {
        // Returns the client to its freshly constructed state, so any operation throws until
        // configure and fetchSession run again.
        credentials = null
        base = null
        accountId = null
        useFullEmailAuth = true
    }

    /** Validate the mail endpoint URL and store the credentials (no network call). */
    fun configure(credentials: JmapCredentials) {
        // Trailing slashes are trimmed so a URL ending in '/' and the same URL without it yield
        // the same base; malformed input or a non-http(s) scheme parses to null.
        val parsed = credentials.jmapUrl.trim().trimEnd('/').toHttpUrlOrNull()
            ?: throw JmapException("Invalid mail server URL")
        // Plain http is accepted only when the client was built with allowCleartext.
        if (!parsed.isHttps && !allowCleartext) throw JmapException("Mail server must use https")
        this.credentials = credentials
        base = parsed
        // A new endpoint or password discards the old account id and auth mode, so fetchSession
        // must run again before other calls.
        accountId = null
        useFullEmailAuth = true
    }

    /**
     * Only throws when fetchSession has not succeeded since the last configure or clear.
     */
    private fun account(): String = accountId ?: throw JmapException("No mail account found")

    /**
     * `Basic` auth header for the current credentials, using either the full
     * address or only its local part depending on [useFullEmailAuth].
     */
    private fun authHeader(): String {
        val creds = credentials ?: throw JmapException("Not authenticated to mail server")
        // For "user@host" the local-part mode sends "user"; an address without '@' gives the same
        // name in both modes.
        val authUser = if (useFullEmailAuth) creds.mailAddress else creds.mailAddress.substringBefore('@')
        return Credentials.basic(authUser, creds.password, Charsets.UTF_8)
    }

    private fun url(path: String): HttpUrl {
        val b = base ?: throw JmapException("Not authenticated to mail server")
        return (b.toString().trimEnd('/') + path).toHttpUrlOrNull()
            ?: throw JmapException("Invalid mail server URL")
    }

    /** Execute a request on the IO dispatcher and read the response with [read], closing it afterwards. */
    internal suspend fun <T> exchange(request: Request, read: (Response) -> T): T = withContext(io) {
        // use closes the response even when read throws, and read runs on the IO dispatcher so the
        // body is consumed off the caller's thread. Network IOExceptions from execute are not
        // caught here and reach the caller as they are.
        client.newCall(request).execute().use(read)
    }

    /** Fetch the JMAP session and capture the primary account id. */
    suspend fun fetchSession() {
        // Throws before any network call if configure has not set a base.
        val sessionUrl = url("/jmap/session")
        // Reset before the first request is built, because authHeader reads the flag at that
        // moment; a fallback from an earlier session does not carry over.
        useFullEmailAuth = true
        // A 401 for the full address is retried once with the local part as
        // user name; any other non-2xx stays a failure.
        val body = exchange(
            Request.Builder().url(sessionUrl).header("Authorization", authHeader()).build(),
        ) { r ->
            if (r.code == 401) null
            else {
                // A 200 with an empty body still counts as success, yields "", and later fails as
                // an invalid session rather than triggering the retry.
                if (!r.isSuccessful) throw JmapException("Mail authentication failed", r.code)
                r.body?.string().orEmpty()
            }
        } ?: run {
            // Must flip before the retry's authHeader() is evaluated. It stays false afterwards,
            // so every later request in this session also uses the local part.
            useFullEmailAuth = false
            exchange(
                Request.Builder().url(sessionUrl).header("Authorization", authHeader()).build(),
            ) { r ->
                if (!r.isSuccessful) throw JmapException("Mail authentication failed", r.code)
                r.body?.string().orEmpty()
            }
        }
        // The account id is set only after a successful exchange and a parseable session; on any
        // failure it keeps its previous value.
        accountId = primaryMailAccount(body) ?: throw JmapException("Invalid JMAP session")
    }

    /** POST a batch of JMAP method calls; return the full JMAP response envelope. */
    suspend fun call(methodCalls: JsonArray, failOnMethodError: Boolean = true): JsonObject {
        // Called only for its check: no request is sent until a session has produced an account
        // id.
        account()
        // The same three capabilities are declared for every batch, whatever methods it contains.
        val req = buildJsonObject {
            put(
                "using",
                buildJsonArray {
                    add("urn:ietf:params:jmap:core")
                    add("urn:ietf:params:jmap:mail")
                    add("urn:ietf:params:jmap:submission")
                },
            )
            put("methodCalls", methodCalls)
        }
        // HTTP-level failures throw here with the status code; JMAP method failures arrive inside
        // a 200 body and are handled after parsing.
        val result = exchange(
            Request.Builder().url(url("/jmap/"))
                .header("Authorization", authHeader())
                .post(req.toString().toRequestBody(JSON))
                .build(),
        ) { r ->
            if (!r.isSuccessful) throw JmapException("Mail request failed (HTTP ${r.code})", r.code)
            r.body?.string().orEmpty()
        }
        // Unparseable text and valid JSON that is not an object both map to the same error, since
        // the cast failure is caught by runCatching too.
        val json = runCatching { nzeroJson.parseToJsonElement(result) as JsonObject }.getOrNull()
            ?: throw JmapException("Invalid response from mail server")
        // Only the first error response is thrown and the rest of the batch is discarded. Callers
        // that must inspect each call separately, such as sendEmail, pass false.
        if (failOnMethodError) methodError(json, null)?.let { throw it }
        return json
    }

    /**
     * The first `["error", args, callId]` method response (restricted to
     * [callId] if given) as an exception, or null if there is none.
     */
    private fun methodError(result: JsonObject, callId: String?): JmapException? {
        // Example: with responses
        // [["Email/query",{…},"0"],["error",{"type":"invalidArguments"},"1"]], callId "0" gives
        // null, while callId null or "1" gives "Mail request failed: invalidArguments".
        val error = responses(result).firstOrNull { response ->
            val name = (response.getOrNull(0) as? JsonPrimitive)?.content
            name == "error" &&
                (callId == null || (response.getOrNull(2) as? JsonPrimitive)?.content == callId)
        } ?: return null
        val args = error.getOrNull(1) as? JsonObject
        // The server's description is preferred; type is the fallback.
        val message = args?.str("description") ?: args?.str("type") ?: "unknown error"
        return JmapException("Mail request failed: $message")
    }

    /**
     * Builds the JMAP invocation triple in its required order: method name, arguments,
     * client-chosen call id.
     */
    private fun method(name: String, args: JsonObject, callId: String): JsonArray =
        buildJsonArray {
            add(name)
            add(args)
            add(callId)
        }

    /**
     * A missing or malformed methodResponses yields an empty list, so lookups then find nothing
     * instead of throwing.
     */
    private fun responses(result: JsonObject): List<JsonArray> =
        (result["methodResponses"] as? JsonArray)?.mapNotNull { it as? JsonArray }.orEmpty()

    /**
     * Matches by method name only and takes the first match, ignoring call ids. Every batch here
     * uses each method name once. An "error" response never matches, so a failed call yields null.
     */
    private fun responseArgs(result: JsonObject, method: String): JsonObject? =
        responses(result).firstOrNull { r ->
            (r.getOrNull(0) as? JsonPrimitive)?.content == method
        }?.getOrNull(1) as? JsonObject

    /**
     * Objects in the "list" array of a /get response; null args or a missing list give an empty
     * list.
     */
    private fun list(args: JsonObject?): List<JsonObject> =
        (args?.get("list") as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    /** Fetch all mailboxes for the account (folders). */
    suspend fun fetchMailboxes(): List<Mailbox> {
        // No properties are requested, so the server returns each mailbox with its default
        // property set.
        val result = call(
            buildJsonArray {
                add(method("Mailbox/get", buildJsonObject { put("accountId", account()) }, "0"))
            },
        )
        // Mailboxes lacking an id or a name are dropped; role stays nullable because only some
        // folders have one.
        return list(responseArgs(result, "Mailbox/get")).mapNotNull { m ->
            Mailbox(
                id = m.str("id") ?: return@mapNotNull null,
                name = m.str("name") ?: return@mapNotNull null,
                role = m.str("role"),
                totalEmails = m.int("totalEmails"),
                unreadEmails = m.int("unreadEmails"),
                sortOrder = m.int("sortOrder"),
            )
        }
    }

    /**
     * The second call receives the ids through the back-reference "#ids" (resultOf "0", path
     * "/ids"), so listing and fetching take one round trip. Results come newest first by
     * receivedAt, capped at PAGE (50). With no position or anchor, only the first page is ever
     * requested.
     */
    private fun queryAndGet(filter: JsonObject, properties: List<String>): JsonArray = buildJsonArray {
        add(
            method(
                "Email/query",
                buildJsonObject {
                    put("accountId", account())
                    put(
                        "sort",
                        buildJsonArray {
                            add(
                                buildJsonObject {
                                    put("property", "receivedAt")
                                    put("isAscending", false)
                                },
                            )
                        },
                    )
                    // An empty filter object places no restriction on the query.
                    put("filter", filter)
                    put("limit", PAGE)
                },
                "0",
            ),
        )
        add(
            method(
                "Email/get",
                buildJsonObject {
                    put("accountId", account())
                    put(
                        "#ids",
                        buildJsonObject {
                            put("resultOf", "0")
                            put("name", "Email/query")
                            put("path", "/ids")
                        },
                    )
                    put("properties", buildJsonArray { properties.forEach { add(it) } })
                },
                "1",
            ),
        )
    }

    /** Fetch the newest messages, optionally of one mailbox, via `Email/query` + `Email/get`. */
    suspend fun fetchEmails(mailboxId: String?): List<Email> {
        // With a null mailboxId the filter stays {}, so the query spans every mailbox in the
        // account.
        val filter = buildJsonObject {
            if (mailboxId != null) put("inMailbox", mailboxId)
        }
        val calls = queryAndGet(filter, LIST_PROPS)
        val result = call(calls)
        // Entries that Email.parse rejects are dropped instead of failing the whole list.
        return list(responseArgs(result, "Email/get")).mapNotNull { Email.parse(it) }
    }

    /** Search all mailboxes by free text via `Email/query` + `Email/get`. */
    suspend fun searchEmails(query: String): List<Email> {
        // Uses SEARCH_PROPS, which holds the LIST_PROPS fields except mailboxIds.
        val filter = buildJsonObject { put("text", query) }
        val calls = queryAndGet(filter, SEARCH_PROPS)
        val result = call(calls)
        return list(responseArgs(result, "Email/get")).mapNotNull { Email.parse(it) }
    }

    /**
     * Shared by fetchEmail and fetchThread; they differ only in how the ids are supplied. Text and
     * HTML body values are both requested, each capped at MAX_BODY_VALUE_BYTES. bodyProperties
     * limits every body part to the listed fields.
     */
    private fun fullGetArgs(ids: JsonObject): JsonObject = buildJsonObject {
        put("accountId", account())
        put("properties", buildJsonArray { FULL_PROPS.forEach { add(it) } })
        put("fetchTextBodyValues", true)
        put("fetchHTMLBodyValues", true)
        put("maxBodyValueBytes", MAX_BODY_VALUE_BYTES)
        put(
            "bodyProperties",
            buildJsonArray {
                listOf("partId", "blobId", "type", "name", "size", "cid", "disposition").forEach { add(it) }
            },
        )
        // Merge ids into the shared args.
        ids.forEach { (k, v) -> put(k, v) }
    }

    /** Fetch a single email with body values via `Email/get`. */
    suspend fun fetchEmail(id: String): Email? {
        // A single explicit id, with no back-reference.
        val args = fullGetArgs(buildJsonObject { put("ids", buildJsonArray { add(id) }) })
        val result = call(buildJsonArray { add(method("Email/get", args, "0")) })
        val r = responseArgs(result, "Email/get")
        val bodyValues = r?.get("bodyValues") as? JsonObject
        // Yields null when the server lists no email for the id or when Email.parse rejects it.
        return list(r).firstOrNull()?.let { Email.parse(it, bodyValues) }
    }

    /** Fetch an entire conversation via `Thread/get` + `Email/get`, sorted. */
    suspend fun fetchThread(threadId: String): List<Email> {
        val emailGet = fullGetArgs(
            buildJsonObject {
                put(
                    "#ids",
                    buildJsonObject {
                        put("resultOf", "0")
                        put("name", "Thread/get")
                        put("path", "/list/*/emailIds")
                    },
                )
            },
        )
        // Thread/get gets call id "0" because the back-reference above resolves against that id.
        val calls = buildJsonArray {
            add(method("Thread/get", buildJsonObject {
                put("accountId", account())
                put("ids", buildJsonArray { add(threadId) })
            }, "0"))
            add(method("Email/get", emailGet, "1"))
        }
        val result = call(calls)
        val r = responseArgs(result, "Email/get")
        val bodyValues = r?.get("bodyValues") as? JsonObject
        // Sorting is done locally after parsing, with EmailReceivedOrder as the comparator.
        return list(r).mapNotNull { Email.parse(it, bodyValues) }
            .sortedWith(EmailReceivedOrder<Email>())
    }

    /** Apply a property patch to a single email via `Email/set`. */
    private suspend fun update(id: String, patch: JsonObject) {
        // Patch keys are JMAP patch paths. Example: setSeen(id, false) sends
        // {"update":{id:{"keywords/$seen":null}}}, and the null removes the keyword. moveEmail's
        // patch replaces the whole mailboxIds map with just the target.
        val calls = buildJsonArray {
            add(
                method(
                    "Email/set",
                    buildJsonObject {
                        put("accountId", account())
                        put("update", buildJsonObject { put(id, patch) })
                    },
                    "0",
                ),
            )
        }
        // Method-level errors throw inside call. A rejection of this one object appears under
        // notUpdated keyed by the id and is thrown next. If the id appears in neither updated nor
        // notUpdated, nothing is thrown.
        val result = call(calls)
        ((responseArgs(result, "Email/set")?.get("notUpdated") as? JsonObject)?.get(id) as? JsonObject)?.let { err ->
            throw JmapException(err.str("description") ?: "Mail update failed")
        }
    }

    /** Mark a message read (`$seen`) or unread. */
    suspend fun setSeen(id: String, seen: Boolean) = update(
        id,
        buildJsonObject { put("keywords/\$seen", if (seen) JsonPrimitive(true) else JsonNull) },
    )

    /** Flag (star) or unflag a message. */
    suspend fun setFlagged(id: String, flagged: Boolean) = update(
        id,
        buildJsonObject { put("keywords/\$flagged", if (flagged) JsonPrimitive(true) else JsonNull) },
    )

    /** Move a message to another mailbox via `Email/set`. */
    suspend fun moveEmail(id: String, toMailboxId: String) = update(
        id,
        buildJsonObject { put("mailboxIds", buildJsonObject { put(toMailboxId, true) }) },
    )

    /** Download an attachment blob, reading at most [maxBytes]. */
    suspend fun downloadBlob(
        attachment: EmailAttachment,
        maxBytes: Long = 26_214_400L,
    ): ByteArray {
        // Unlike url(), each part is added with addPathSegment, so the account id, blobId and
        // displayName are percent-encoded, and a '/' inside a name stays within one segment.
        val b = base ?: throw JmapException("Not authenticated to mail server")
        // `accept` asks the server to serve the blob with the attachment's MIME type.
        val downloadUrl = b.newBuilder()
            .addPathSegments("jmap/download")
            .addPathSegment(account())
            .addPathSegment(attachment.blobId)
            .addPathSegment(attachment.displayName)
            .addQueryParameter("accept", attachment.type)
            .build()
        // The same read-and-close pattern as exchange, written inline. A negative Content-Length,
        // meaning unknown, is passed as null so the reader gets only a real length.
        return withContext(io) {
            client.newCall(Request.Builder().url(downloadUrl).header("Authorization", authHeader()).build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        throw JmapException("Attachment download failed (HTTP ${response.code})", response.code)
                    }
                    // A successful response without a body is reported separately from HTTP
                    // failures.
                    val body = response.body ?: throw JmapException("Empty attachment")
                    MailAttachmentReader.read(
                        body.byteStream(),
                        maxBytes,
                        body.contentLength().takeIf { it >= 0 },
                    )
                }
        }
    }

    /** Upload a file to the mail account's blob store; returns the blob to reference in a draft. */
    suspend fun uploadBlob(data: ByteArray, type: String, name: String): UploadedBlob {
        // If type does not parse as a media type, the body is sent without a Content-Type.
        val request = Request.Builder()
            .url(url("/jmap/upload/${account()}/"))
            .header("Authorization", authHeader())
            .post(data.toRequestBody(type.toMediaTypeOrNull()))
            .build()
        val body = exchange(request) { r ->
            if (!r.isSuccessful) throw JmapException("Attachment upload failed (HTTP ${r.code})", r.code)
            r.body?.string().orEmpty()
        }
        // The upload answer is a plain JSON object, not a method-response envelope, so it is
        // parsed here instead of going through call.
        val json = runCatching { nzeroJson.parseToJsonElement(body) as JsonObject }.getOrNull()
            ?: throw JmapException("Invalid response from mail server")
        val blobId = json.str("blobId") ?: throw JmapException("Invalid response from mail server")
        // The server's type and size win. The given type and the local byte count are fallbacks,
        // and a non-numeric size also falls back. The name is always the caller's.
        return UploadedBlob(blobId, json.str("type") ?: type, name, (json["size"] as? JsonPrimitive)?.content?.toLongOrNull() ?: data.size.toLong())
    }

    /**
     * Send an email via JMAP: create a draft in the Drafts (or Sent) mailbox,
     * then submit it with `EmailSubmission/set`. The draft is filed in Sent on
     * success and cleaned up on failure, so repeated send errors don't
     * accumulate drafts.
     */
    suspend fun sendEmail(
        from: String,
        to: List<String>,
        cc: List<String>,
        bcc: List<String>,
        subject: String,
        body: String,
        attachments: List<UploadedBlob> = emptyList(),
        reply: ReplyContext? = null,
    ) {
        // Identity to submit the message with.
        val identitiesResult = call(
            buildJsonArray {
                // The first identity returned is used; it is not matched against the from address.
                add(method("Identity/get", buildJsonObject { put("accountId", account()) }, "0"))
            },
        )
        val identityId = list(responseArgs(identitiesResult, "Identity/get"))
            .firstOrNull()?.str("id")
            ?: throw JmapException("No email identity configured")

        // This is a separate round trip. Sent is required even when Drafts exists, because the
        // success patch below moves the message into Sent.
        val mailboxes = fetchMailboxes()
        val sent = mailboxes.firstOrNull { m -> m.role == "sent" }
            ?: throw JmapException("Sent folder not found")
        val drafts = mailboxes.firstOrNull { m -> m.role == "drafts" }
        // The draft lives in Drafts if it exists, otherwise directly in Sent.
        val draftsMailbox = drafts?.id ?: sent.id

        // isDraft is true only with a Drafts mailbox, so a message created directly in Sent never
        // carries $draft.
        val draft = buildDraft(from, to, cc, bcc, subject, body, draftsMailbox, attachments, reply, drafts != null)

        val batch = buildJsonArray {
            add(
                method(
                    "Email/set",
                    buildJsonObject {
                        put("accountId", account())
                        // "draft1" is a creation id; the submission refers to it as "#draft1"
                        // within the same batch.
                        put("create", buildJsonObject { put("draft1", draft) })
                    },
                    "0",
                ),
            )
            add(
                method(
                    "EmailSubmission/set",
                    buildJsonObject {
                        put("accountId", account())
                        put(
                            "create",
                            buildJsonObject {
                                put(
                                    "submission1",
                                    buildJsonObject {
                                        put("emailId", "#draft1")
                                        put("identityId", identityId)
                                    },
                                )
                            },
                        )
                        // Present only with a Drafts mailbox. The "#submission1" key targets the
                        // email of that submission. Its patch removes the message from Drafts,
                        // adds it to Sent and drops $draft. Without Drafts the message was already
                        // created in Sent.
                        if (drafts != null) {
                            put(
                                "onSuccessUpdateEmail",
                                buildJsonObject {
                                    put(
                                        "#submission1",
                                        buildJsonObject {
                                            put("mailboxIds/${drafts.id}", JsonNull)
                                            put("mailboxIds/${sent.id}", true)
                                            put("keywords/\$draft", JsonNull)
                                        },
                                    )
                                },
                            )
                        }
                    },
                    "1",
                ),
            )
        }
        // Method errors are checked per call id below, so a failed submission
        // can still clean up the draft created by call "0".
        val result = call(batch, failOnMethodError = false)
        // A method error on Email/set means nothing was created, so it is thrown with no cleanup.
        methodError(result, "0")?.let { throw it }

        val emailSet = responseArgs(result, "Email/set")
        val notCreated = emailSet?.get("notCreated") as? JsonObject
        // A notCreated entry means draft1 was rejected, so there is no draft to remove.
        notCreated?.values?.firstOrNull()?.let { throw sendError(it as? JsonObject) }
        // Null when the created map lacks draft1; cleanup is then skipped.
        val draftId = (emailSet?.get("created") as? JsonObject)?.get("draft1")
            ?.let { (it as? JsonObject)?.str("id") }
        val submission = responseArgs(result, "EmailSubmission/set")
        // Failures are checked in order: method error on call "1", missing response, a non-empty
        // notCreated, then a missing created entry. Example: notCreated
        // {"submission1":{"type":"forbiddenFrom"}} gives "Failed to send: forbiddenFrom".
        val failure = methodError(result, "1") ?: when {
            submission == null -> JmapException("Failed to send: no response from mail server")
            (submission["notCreated"] as? JsonObject)?.isNotEmpty() == true ->
                sendError((submission["notCreated"] as JsonObject).values.first() as? JsonObject)
            (submission["created"] as? JsonObject)?.get("submission1") == null ->
                JmapException("Failed to send: message was not submitted")
            else -> null
        }
        // Cleanup needs both a created draft and a Drafts mailbox. Without Drafts, an unsent
        // message created in Sent is left where it is.
        failure?.let { error ->
            if (draftId != null && drafts != null) {
                // Best-effort removal of the unsent draft; the send failure is what gets thrown.
                runCatching {
                    call(
                        buildJsonArray {
                            add(
                                method(
                                    "Email/set",
                                    buildJsonObject {
                                        put("accountId", account())
                                        put("destroy", buildJsonArray { add(draftId) })
                                    },
                                    "0",
                                ),
                            )
                        },
                    )
                }
            }
            // Cleanup errors were swallowed above, so the caller always sees the original send
            // failure.
            throw error
        }
    }

    /** Everything needed to compose a well-formed reply. */
    data class ReplyContext(val inReplyTo: String, val references: List<String>)

    /** Result of uploading a blob to the mail server, used to attach files to a sent draft. */
    data class UploadedBlob(
        val blobId: String,
        val type: String,
        val name: String,
        val size: Long,
    )

    /**
     * Same description-then-type choice as methodError, with a "Failed to send" prefix.
     */
    private fun sendError(err: JsonObject?): JmapException =
        JmapException("Failed to send: ${err?.str("description") ?: err?.str("type") ?: "unknown error"}")

    companion object {
        /** Maximum bytes of body text we fetch per part. */
        const val MAX_BODY_VALUE_BYTES = 1_000_000

        /**
         * Upper bound on messages per Email/query; no later pages are requested.
         */
        private const val PAGE = 50

        /**
         * Content type of every JMAP API POST built in call.
         */
        private val JSON = "application/json".toMediaTypeOrNull()

        /**
         * FULL_PROPS adds textBody, htmlBody and attachments to these list fields.
         */
        private val LIST_PROPS = listOf(
            "id", "threadId", "messageId", "inReplyTo", "references",
            "subject", "from", "to", "cc", "receivedAt", "preview",
            "hasAttachment", "keywords", "mailboxIds",
        )

        private val SEARCH_PROPS = listOf(
            "id", "subject", "from", "to", "cc", "receivedAt", "preview",
            "hasAttachment", "keywords", "threadId", "messageId", "inReplyTo", "references",
        )

        private val FULL_PROPS = listOf(
            "id", "threadId", "messageId", "inReplyTo", "references",
            "subject", "from", "to", "cc", "receivedAt", "preview",
            "textBody", "htmlBody", "attachments", "hasAttachment", "keywords", "mailboxIds",
        )

        /** The mail account id from a JMAP session document, or null if it has none. */
        internal fun primaryMailAccount(sessionJson: String): String? {
            // Prefers the primary account for the mail capability; otherwise uses the only account
            // key. Example: accounts {"a1":{…}} gives "a1". Zero or several accounts, or
            // unparseable text, give null.
            val session = runCatching { nzeroJson.parseToJsonElement(sessionJson) as JsonObject }.getOrNull()
                ?: return null
            ((session["primaryAccounts"] as? JsonObject)?.get("urn:ietf:params:jmap:mail") as? JsonPrimitive)
                ?.content?.let { return it }
            return (session["accounts"] as? JsonObject)?.keys?.singleOrNull()
        }

        /**
         * Addresses carry only an email field, with no display names.
         */
        private fun addrs(list: List<String>): JsonElement = buildJsonArray {
            list.forEach { add(buildJsonObject { put("email", it) }) }
        }

        /** Build the `Email/set` create object for an outgoing plain-text message. */
        internal fun buildDraft(
            from: String,
            to: List<String>,
            cc: List<String>,
            bcc: List<String>,
            subject: String,
            body: String,
            sentMailboxId: String,
            attachments: List<UploadedBlob>,
            reply: ReplyContext?,
            isDraft: Boolean = false,
        ): JsonObject = buildJsonObject {
            // "to" is always written, even as an empty array, while cc and bcc are omitted when
            // empty.
            put("from", buildJsonArray { add(buildJsonObject { put("email", from) }) })
            put("to", addrs(to))
            if (cc.isNotEmpty()) put("cc", addrs(cc))
            if (bcc.isNotEmpty()) put("bcc", addrs(bcc))
            put("subject", subject)
            // The "body1" key links this value to the textBody part below. Both flags are false
            // because the client supplies the complete text itself.
            put(
                "bodyValues",
                buildJsonObject {
                    put(
                        "body1",
                        buildJsonObject {
                            put("value", body)
                            put("isEncodingProblem", false)
                            put("isTruncated", false)
                        },
                    )
                },
            )
            put("textBody", buildJsonArray { add(buildJsonObject { put("partId", "body1"); put("type", "text/plain") }) })
            // Holds whichever mailbox sendEmail chose: Drafts when it exists, otherwise Sent.
            put("mailboxIds", buildJsonObject { put(sentMailboxId, true) })
            // Threading headers for replies.
            if (reply != null) {
                // inReplyTo always has exactly one id, and references is copied as given, so it
                // may be an empty array.
                put("inReplyTo", buildJsonArray { add(reply.inReplyTo) })
                put("references", buildJsonArray { reply.references.forEach { add(it) } })
            }
            // $seen is always set so the sender's copy is not shown as unread; $draft is added
            // only when isDraft.
            put("keywords", buildJsonObject { put("\$seen", true); if (isDraft) put("\$draft", true) })
            if (attachments.isNotEmpty()) {
                // Each attachment refers to an earlier upload by blobId; the server builds the
                // part from that blob.
                put("attachments", buildJsonArray {
                    attachments.forEach { a ->
                        add(buildJsonObject {
                            put("blobId", a.blobId)
                            put("type", a.type)
                            put("name", a.name)
                            put("size", a.size)
                        })
                    }
                })
            }
        }
    }
}
