/*
 * Runs the session layer from start to finish against a StandInServer over real HTTP and a real
 * socket. Each test builds ApiClient and AuthRepository through start(), which shares one
 * InMemorySessionStore. A second start() therefore acts like an app relaunch over the stored
 * tokens. The server's clock, token lifetimes and request log are changed or read directly to
 * force and observe refresh, expiry and sign-out. The last test checks ServerConfig's domain
 * parsing on its own, with no server calls.
 */
package com.fenraro.app.core.auth

import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.stub.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Sign-up, sign-in, session restore, sign-out and the socket, against the stand-in server. */
class SessionFlowTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly started
     * server, scope and store.
     */
    private val server = StandInServer().start()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the socket and collectors
     * started by other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The domain must be accepted here, or every URL built from the config would be wrong; the
     * assertion fails the test during construction.
     */
    private val config = ServerConfig(InMemoryKeyValueStore()).also { assertTrue(it.setDomain(server.domain)) }
    /**
     * Shared by every start() call, and this sharing is what lets a later start restore the
     * earlier session.
     */
    private val store = InMemorySessionStore()

    /** One start of the app's session layer over the same stored session. */
    private fun start(): Pair<ApiClient, AuthRepository> {
        // The base URL is read from config on each request, not captured once.
        val api = ApiClient({ config.apiBaseUrl }, store)
        return api to AuthRepository(api, store, scope)
    }

    /**
     * The scope is cancelled before the server closes, so socket coroutines stop before their peer
     * goes away.
     */
    @After fun tearDown() { scope.cancel(); server.close() }

    @Test
    fun registerThenSignInAndAWrongPasswordGivesTheServersMessage() = runBlocking {
        val (_, auth) = start()
        // The email has surrounding spaces and later sign-ins use the trimmed form, so
        // registration must store the email trimmed.
        val user = auth.register(" ada@example.com ", "correct horse", "Ada")
        assertEquals("Ada", user.displayName)
        assertEquals(SessionState.LoggedIn(user), auth.state.value)
        // The server maps the stored access token back to the new user's id, which shows the
        // stored token is the one the server issued.
        assertEquals(server.userOf(store.accessToken!!), user.id)

        auth.logout()
        try {
            // fail() runs only if login returns, so the test passes only when the wrong password
            // throws.
            auth.login("ada@example.com", "wrong password"); fail()
        } catch (e: ApiException.Http) {
            assertEquals(401, e.status)
            // The exception carries the server's own message text, not a client-side one.
            assertEquals("Invalid email or password.", e.message)
        }
        assertEquals(SessionState.LoggedOut, auth.state.value)
        // An uppercase variant of the email reaches the same account, so email matching ignores
        // case somewhere between client and server.
        assertEquals(user.id, auth.login("ADA@example.com", "correct horse").id)
    }

    @Test
    fun aNewStartRestoresTheSessionRefreshingFirstWhenTheTokenIsNearExpiry() = runBlocking {
        // A 600-second lifetime falls within the one-hour margin, so the next restore refreshes
        // before it uses the token.
        server.accessTtlSeconds = 600 // inside the one-hour margin
        server.addAccount("bo@example.com", "password1", "Bo")
        val user = start().second.login("bo@example.com", "password1")
        val oldToken = store.accessToken
        // Cleared so the assertion below sees only the restore's requests.
        server.requests.clear()

        val restored = start().second.restoreSession()
        assertEquals(SessionState.LoggedIn(user), restored)
        // Checks both the calls and their order: the refresh happens before the user is fetched.
        assertEquals(listOf("POST /api/v1/auth/refresh", "GET /api/v1/users/me"), server.requests)
        // The refresh stored a new access token over the old one.
        assertTrue(store.accessToken != oldToken)
    }

    @Test
    fun signOutEndsTheSessionOnTheServer() = runBlocking {
        server.addAccount("cy@example.com", "password1", "Cy")
        val (_, auth) = start()
        val user = auth.login("cy@example.com", "password1")
        val token = store.accessToken!!
        auth.logout()
        // The server has no sessions left for the user, and the old access token no longer
        // resolves.
        assertEquals(0, server.liveSessions(user.id))
        assertNull(server.userOf(token))
        assertNull(store.refreshToken)
        assertEquals(SessionState.LoggedOut, auth.state.value)
    }

    @Test
    fun anExpiredRefreshSignsTheUserOut() = runBlocking {
        server.addAccount("di@example.com", "password1", "Di")
        start().second.login("di@example.com", "password1")
        // Worked case: with a 1000-second refresh lifetime, later is now + 1060, so the refresh
        // token expired 60 seconds ago on the server's clock.
        val later = System.currentTimeMillis() / 1000 + server.refreshTtlSeconds + 60
        server.nowSeconds = { later }
        // the access token is still fresh on the device's clock, so the server's 401 drives the refresh
        val (_, auth) = start()
        // The refresh is refused, so restore ends logged out and the stored access token is
        // cleared.
        assertEquals(SessionState.LoggedOut, auth.restoreSession())
        assertNull(store.accessToken)
    }

    @Test
    fun theSocketConnectsWithTheAccessTokenJoinsBothTopicsAndRelaysPushedEvents() = runBlocking {
        server.addAccount("ed@example.com", "password1", "Ed")
        val user = start().second.login("ed@example.com", "password1")
        // The token, URL and user id are passed as lambdas, so the socket reads them when it
        // connects.
        val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { store.accessToken }, { config.webSocketUrl }, { user.id }, scope)
        val events = mutableListOf<SocketEvent>()
        // The collector starts before connect, so the first event is not missed. The list is
        // locked because the collector runs on Default threads while the test thread reads it.
        scope.launch { socket.events.collect { synchronized(events) { events += it } } }
        socket.connect()
        withTimeout(10_000) {
            // Polls every 20 ms until some server socket has joined two topics and at least one
            // event has arrived, giving up after 10 seconds.
            while (server.sockets.none { it.joined.size == 2 } || synchronized(events) { events.isEmpty() }) kotlinx.coroutines.delay(20)
        }
        // Exactly one socket connected, and it joined the lobby and the user's own notification
        // topic.
        assertEquals(setOf("chat:lobby", "user_notifications:${user.id}"), server.sockets.single().joined)
        // The first event relayed after joining is the socket's RESYNC.
        assertEquals(PhoenixSocket.RESYNC, synchronized(events) { events.first().type })

        server.pushToUser(user.id, "dm.created", buildJsonObject { put("channel_id", "c9") })
        // Waits for the first dm.created, with a 10-second cap, and gets the pushed channel id
        // back.
        val relayed = withTimeout(10_000) { socket.events.first { it.type == "dm.created" } }
        assertEquals("c9", relayed.channelId)
        // The event came in on the user topic, and the relayed event records that.
        assertTrue(relayed.fromUserTopic)
        socket.disconnect()
    }

    @Test
    fun theServerDomainAcceptsHostAndPortAndRefusesAnInvalidOne() {
        val cfg = ServerConfig(InMemoryKeyValueStore())
        // Scheme, letter case and path are dropped and the port is kept. The API URL adds the path
        // and the socket URL switches to wss with the socket path.
        assertTrue(cfg.setDomain("https://Chat.Example.com:8443/api/v1/"))
        assertEquals("chat.example.com:8443", cfg.domain)
        assertEquals("https://chat.example.com:8443/api/v1", cfg.apiBaseUrl)
        assertEquals("wss://chat.example.com:8443/socket", cfg.webSocketUrl)
        // Rejects port 0, a port above 65535, a non-https scheme, http when cleartext is not
        // allowed, spaces, user info, two ports and a leading dot.
        for (bad in listOf("host:0", "host:99999", "ftp://host", "http://host", "a b", "user@host", "host:1:2", ".host")) {
            assertFalse(bad, cfg.setDomain(bad))
        }
        // Every refused set left the earlier domain unchanged.
        assertEquals("chat.example.com:8443", cfg.domain)
        // For this host the LiveKit URL is the domain with a livekit prefix, on the same port,
        // over wss.
        assertEquals("wss://livekit.example.com:8443", cfg.liveKitUrl)
        val local = ServerConfig(InMemoryKeyValueStore(), allowCleartext = true)
        assertTrue(local.setDomain("http://localhost:4000"))
        // With cleartext allowed, the localhost host gets no livekit prefix, and the URL is still
        // wss.
        assertEquals("wss://localhost:4000", local.liveKitUrl)
    }
}
