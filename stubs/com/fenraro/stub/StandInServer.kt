/*
 * STAND-IN: the app's backend server cannot be had here. This is a small working replacement for
 * it, built for the tests and the start only (never into the app): one HTTPS server on 127.0.0.1
 * with a certificate it makes at start, data in memory, the REST paths under /api/v1 that the app
 * calls, and the Phoenix V2 socket at /socket/websocket. It checks tokens (JWTs with an `exp`),
 * stores what is posted and sends socket events to the clients that joined. Areas add their
 * routes with [route] and their socket handlers with [onLobbyEvent].
 */
package com.fenraro.stub

import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StandInServer(
    /** Lifetime of an access token. */
    var accessTtlSeconds: Long = 3600,
    /** Lifetime of a refresh token. */
    var refreshTtlSeconds: Long = 30L * 24 * 3600,
) : AutoCloseable {

    /** The server's clock in epoch seconds; a test may move it. */
    @Volatile var nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 }

    /** One incoming request: method, path (no query), query parameters, JSON body, caller. */
    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JsonElement?,
        val userId: String?,
        val raw: RecordedRequest,
        val groups: List<String>,
        /** The raw request body (blob uploads). */
        val bytes: ByteArray = ByteArray(0),
    ) {
        fun str(key: String): String? = ((body as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
    }

    class Reply(val status: Int, val body: JsonElement?, val headers: Map<String, String> = emptyMap(), val raw: ByteArray? = null)

    private class Route(val method: String, val path: Regex, val authenticated: Boolean, val handler: (Call) -> Reply)

    data class Account(val id: String, val email: String, var password: String, var displayName: String, var status: String = "online")

    private class Session(val id: String, val userId: String, var refreshToken: String, var refreshExpires: Long, var revoked: Boolean = false)

    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val routes = CopyOnWriteArrayList<Route>()
    private val lock = Any()
    val accounts = LinkedHashMap<String, Account>()
    private val sessions = LinkedHashMap<String, Session>()
    private val oauthCodes = HashMap<String, String>()

    /** Every request as `METHOD /path`, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val web = MockWebServer()

    val port: Int get() = web.port

    /** The value for the app's server setting (`ServerConfig.setDomain`). */
    val domain: String get() = "127.0.0.1:$port"

    fun start(): StandInServer {
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        authRoutes()
        studioRoutes()
        agentRoutes()
        threadRoutes()
        mailRoutes()
        huddleRoutes()
        workspaceRoutes()
        chatRoutes()
        extrasRoutes()
        boardRoutes()
        calendarRoutes()
        routinesRoutes()
        profileRoutes()
        appsRoutes()
        return this
    }

    override fun close() {
        sockets.toList().forEach { it.ws.close(1001, null) }
        web.shutdown()
    }

    /** Adds a REST route under /api/v1; `{x}` in [pattern] matches one path segment. */
    fun route(method: String, pattern: String, authenticated: Boolean = true, handler: (Call) -> Reply) {
        val regex = Regex("^/api/v1" + pattern.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)") + "/?$")
        routes += Route(method, regex, authenticated, handler)
    }

    fun ok(body: JsonElement? = JsonObject(emptyMap())) = Reply(200, body)

    /** A handler's answer when the request is not its own: the next matching route takes it. */
    val pass = Reply(0, null)
    fun error(status: Int, code: String, message: String) =
        Reply(status, buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) })

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val method = request.method ?: "GET"
        requests += "$method $path"
        if (path == "/socket/websocket") return upgrade(request)
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val userId = token?.let { userOf(it) }
        val bytes = request.body.readByteArray()
        val text = String(bytes, Charsets.UTF_8)
        val body = text.takeIf { it.isNotBlank() }?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        for (r in routes) {
            if (r.method != method) continue
            val m = r.path.find(path) ?: continue
            if (r.authenticated && userId == null) return respond(error(401, "unauthorized", "Invalid or expired token."))
            val reply = r.handler(Call(method, path, query, body, userId, request, m.groupValues.drop(1), bytes))
            if (reply !== pass) return respond(reply)
        }
        return respond(error(404, "not_found", "No such endpoint: $method $path"))
    }

    private fun respond(reply: Reply) = MockResponse().setResponseCode(reply.status)
        .setHeader("Content-Type", "application/json").setBody(reply.body?.toString() ?: "")
        .apply { reply.raw?.let { setBody(okio.Buffer().write(it)) } }
        .apply { reply.headers.forEach { (k, v) -> setHeader(k, v) } }

    // ── tokens ──

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256"); mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return b64(mac.doFinal(data.toByteArray()))
    }

    private fun accessToken(session: Session): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject {
            put("sub", session.userId); put("sid", session.id); put("exp", nowSeconds() + accessTtlSeconds)
            put("jti", UUID.randomUUID().toString())
        }
        val body = b64(claims.toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    /** The user a valid, unexpired access token of a live session belongs to, else null. */
    fun userOf(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = runCatching { json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (exp <= nowSeconds()) return null
        val session = synchronized(lock) { sessions[claims["sid"]?.jsonPrimitive?.contentOrNull] } ?: return null
        return session.userId.takeIf { !session.revoked }
    }

    /** Live (not signed out) sessions of [userId]. */
    fun liveSessions(userId: String): Int = synchronized(lock) { sessions.values.count { it.userId == userId && !it.revoked } }

    fun userJson(a: Account) = buildJsonObject {
        put("id", a.id); put("email", a.email); put("display_name", a.displayName); put("status", a.status)
    }

    private fun authResponse(a: Account): JsonObject {
        val s = Session(UUID.randomUUID().toString(), a.id, UUID.randomUUID().toString(), nowSeconds() + refreshTtlSeconds)
        synchronized(lock) { sessions[s.id] = s }
        return buildJsonObject {
            put("tokens", buildJsonObject { put("access_token", accessToken(s)); put("refresh_token", s.refreshToken) })
            put("user", userJson(a))
        }
    }

    /** Creates an account directly (as an earlier registration would have). */
    fun addAccount(email: String, password: String, displayName: String): Account = synchronized(lock) {
        Account(UUID.randomUUID().toString(), email.lowercase(), password, displayName).also { accounts[it.id] = it }
    }

    private fun authRoutes() {
        route("POST", "/auth/register", authenticated = false) { c ->
            val email = c.str("email")?.trim()?.lowercase().orEmpty()
            val password = c.str("password").orEmpty()
            val name = c.str("display_name")?.trim().orEmpty()
            when {
                !email.contains('@') -> error(400, "invalid_email", "Enter a valid email address.")
                password.length < 8 -> error(400, "weak_password", "Password must be at least 8 characters.")
                synchronized(lock) { accounts.values.any { it.email == email } } ->
                    error(409, "email_taken", "An account with this email already exists.")
                else -> ok(authResponse(addAccount(email, password, name.ifEmpty { email.substringBefore('@') })))
            }
        }
        route("POST", "/auth/login", authenticated = false) { c ->
            val email = c.str("email")?.trim()?.lowercase()
            val account = synchronized(lock) { accounts.values.firstOrNull { it.email == email } }
            if (account == null || account.password != c.str("password")) error(401, "invalid_credentials", "Invalid email or password.")
            else ok(authResponse(account))
        }
        route("POST", "/auth/refresh", authenticated = false) { c ->
            val token = c.str("refresh_token")
            synchronized(lock) {
                val s = sessions.values.firstOrNull { it.refreshToken == token && !it.revoked }
                if (s == null || s.refreshExpires <= nowSeconds()) return@synchronized error(401, "invalid_refresh", "Your session has expired.")
                s.refreshToken = UUID.randomUUID().toString()
                val a = accounts.getValue(s.userId)
                ok(buildJsonObject {
                    put("tokens", buildJsonObject { put("access_token", accessToken(s)); put("refresh_token", s.refreshToken) })
                    put("user", userJson(a))
                })
            }
        }
        route("POST", "/auth/logout") { c ->
            val token = c.raw.getHeader("Authorization")!!.removePrefix("Bearer ")
            val sid = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).jsonObject["sid"]?.jsonPrimitive?.contentOrNull
            synchronized(lock) { sessions[sid]?.revoked = true }
            sockets.filter { it.userId == c.userId }.forEach { it.ws.close(1000, "signed out") }
            ok()
        }
        // The stand-in plays the Google provider too: its consent page signs in at once and
        // redirects to the app with a one-time code bound to the PKCE challenge.
        route("GET", "/auth/oauth/google", authenticated = false) { c ->
            val code = UUID.randomUUID().toString()
            synchronized(lock) { oauthCodes[code] = c.query["code_challenge"].orEmpty() }
            val redirect = c.query["desktop_redirect"].orEmpty() + "?code=" + code + "&state=" + java.net.URLEncoder.encode(c.query["state"].orEmpty(), "UTF-8")
            Reply(302, null, mapOf("Location" to redirect))
        }
        route("POST", "/auth/oauth/exchange", authenticated = false) { c ->
            val challenge = synchronized(lock) { oauthCodes.remove(c.str("code")) }
            val verifier = c.str("code_verifier").orEmpty()
            val digest = java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            // Only the S256 form of PKCE is checked: code_challenge_method is ignored and the
            // verifier is always hashed, so a client using the plain method, where the verifier
            // equals the challenge, is refused here.
            if (challenge == null || b64(digest) != challenge) error(400, "invalid_grant", "The sign-in code is invalid or was already used.")
            else ok(authResponse(synchronized(lock) { accounts.values.firstOrNull { it.email == GOOGLE_EMAIL } } ?: addAccount(GOOGLE_EMAIL, UUID.randomUUID().toString(), "Google User")))
        }
        route("GET", "/users/me") { c -> ok(userJson(synchronized(lock) { accounts.getValue(c.userId!!) })) }
    }

    // ── Phoenix V2 socket ──

    /** One socket client: its user, the topics it joined and the lobby subscriptions it holds. */
    inner class Connection(val userId: String) {
        lateinit var ws: WebSocket
        val joined: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
        val subscriptions: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
        internal val joinRefs = HashMap<String, String?>()

        fun send(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonElement) {
            ws.send(buildJsonArray {
                add(joinRef?.let { JsonPrimitive(it) } ?: JsonNull); add(ref?.let { JsonPrimitive(it) } ?: JsonNull)
                add(JsonPrimitive(topic)); add(JsonPrimitive(event)); add(payload)
            }.toString())
        }
    }

    val sockets: MutableList<Connection> = CopyOnWriteArrayList()

    /** Every lobby event a client pushed (`typing`, `subscribe`, …), as (user, event, payload). */
    val lobbyEvents: MutableList<Triple<String, String, JsonObject>> = CopyOnWriteArrayList()

    private val lobbyHandlers = CopyOnWriteArrayList<(Connection, String, JsonObject) -> Unit>()

    /** Adds a handler for events that clients push on the lobby. */
    fun onLobbyEvent(handler: (Connection, String, JsonObject) -> Unit) { lobbyHandlers += handler }

    private fun upgrade(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val userId = url.queryParameter("token")?.let { userOf(it) }
            ?: return respond(error(403, "forbidden", "Invalid socket token."))
        val conn = Connection(userId)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { conn.ws = webSocket; sockets += conn }
            override fun onMessage(webSocket: WebSocket, text: String) = frame(conn, text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= conn; webSocket.close(code, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= conn }
        })
    }

    private fun frame(conn: Connection, text: String) {
        val f = runCatching { json.parseToJsonElement(text) as JsonArray }.getOrNull() ?: return
        if (f.size < 5) return
        val joinRef = (f[0] as? JsonPrimitive)?.contentOrNull
        val ref = (f[1] as? JsonPrimitive)?.contentOrNull
        val topic = f[2].jsonPrimitive.content
        val event = f[3].jsonPrimitive.content
        val payload = f[4] as? JsonObject ?: JsonObject(emptyMap())
        fun reply(status: String, response: JsonObject = JsonObject(emptyMap())) =
            conn.send(joinRef, ref, topic, "phx_reply", buildJsonObject { put("status", status); put("response", response) })
        when {
            topic == "phoenix" && event == "heartbeat" -> reply("ok")
            event == "phx_join" -> {
                val allowed = topic == LOBBY || topic == "user_notifications:${conn.userId}"
                if (allowed) { conn.joined += topic; conn.joinRefs[topic] = joinRef; reply("ok") }
                else reply("error", buildJsonObject { put("reason", "unauthorized") })
            }
            event == "phx_leave" -> { conn.joined -= topic; reply("ok") }
            // Events on a topic this client has not joined get no reply at all here, while a
            // Phoenix server answers them with an error reply naming an unmatched topic.
            topic == LOBBY && LOBBY in conn.joined -> {
                lobbyEvents += Triple(conn.userId, event, payload)
                val id = (payload["channel_id"] ?: payload["board_id"])?.jsonPrimitive?.contentOrNull
                when (event) {
                    "subscribe" -> conn.subscriptions += "channel:$id"
                    "unsubscribe" -> conn.subscriptions -= "channel:$id"
                    "board.subscribe" -> conn.subscriptions += "board:$id"
                    "board.unsubscribe" -> conn.subscriptions -= "board:$id"
                }
                lobbyHandlers.forEach { it(conn, event, payload) }
            }
        }
    }

    /** Sends [event] on the user topic to every client of [userId] that joined it. */
    fun pushToUser(userId: String, event: String, payload: JsonObject) {
        val topic = "user_notifications:$userId"
        sockets.filter { it.userId == userId && topic in it.joined }.forEach { it.send(it.joinRefs[topic], null, topic, event, payload) }
    }

    /** Sends [event] on the lobby to the clients subscribed to [key] (`channel:<id>` or `board:<id>`), or to every lobby client when null. */
    fun broadcast(key: String?, event: String, payload: JsonObject, except: String? = null) {
        sockets.filter { LOBBY in it.joined && (key == null || key in it.subscriptions) && it.userId != except }
            .forEach { it.send(it.joinRefs[LOBBY], null, LOBBY, event, payload) }
    }

    companion object {
        const val LOBBY = "chat:lobby"

        /** The account the stand-in Google provider signs in as. */
        const val GOOGLE_EMAIL = "google.user@example.com"

        /**
         * One certificate for every stand-in in this JVM, made at the first start; this JVM's
         * default trust (which OkHttp uses) accepts it.
         */
        private val certificate: HeldCertificate by lazy {
            // Robolectric loads this class again in each sandbox: the PEM kept in the system
            // properties gives every loading the same certificate as the trust store already set.
            (System.getProperties()["stand-in.certificate"] as? String)?.let { return@lazy HeldCertificate.decode(it) }
            HeldCertificate.Builder().commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost")
                .build().also { trustInThisJvm(it); System.getProperties()["stand-in.certificate"] = it.certificatePem() + it.privateKeyPkcs8Pem() }
        }

        private fun trustInThisJvm(cert: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("stand-in", cert.certificate)
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
