package com.fenraro.app.feature.thread

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.chat.eventually
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.stub.StandInPushProvider
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf

/**
 * The app's container signed in as Ann against the stand-in, in a workspace with Bob and the
 * channel #launch; Bob acts through his own api client.
 */
class AreaHarness(val server: StandInServer = StandInServer().start()) {
    /**
     * The container has its own session store, separate from Bob's, and Ann signs in through it.
     */
    val container = AppContainer(ApplicationProvider.getApplicationContext(), flowOf(true), InMemorySessionStore(), { StandInPushProvider(server) })
    val ann: User
    val bob: ApiClient
    val bobId: String
    val ws: String
    val launch: String
    /** Conversations the area asked the shell to open. */
    val opened = mutableListOf<ConversationRef>()

    init {
        // The domain is set before the accounts and the login below, because the container's
        // clients reach the server through serverConfig.
        container.serverConfig.setDomain(server.domain)
        val annAccount = server.addAccount("ann@example.com", "password1", "Ann")
        bobId = server.addAccount("bob@example.com", "password1", "Bob").id
        ws = server.addWorkspace("Acme", annAccount.id)
        server.addMember(ws, bobId)
        launch = server.addChannel(ws, "launch", annAccount.id)
        // Ann logs in through the container, so its api client and socket act as her.
        ann = runBlocking { container.authRepository.login("ann@example.com", "password1") }
        // Bob has a separate config and store, so his login never replaces Ann's session in the
        // container.
        val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
        val store = InMemorySessionStore()
        bob = ApiClient({ config.apiBaseUrl }, store)
        runBlocking { AuthRepository(bob, store, CoroutineScope(Dispatchers.Default)).login("bob@example.com", "password1") }
    }

    val context get() = FeatureContext(container, ann, Workspace(ws, "Acme", myRole = "owner")) { opened += it }

    /** Waits until Ann's socket has joined the lobby and her user topic. */
    fun awaitSocket() = eventually { server.sockets.any { it.userId == ann.id && it.joined.size == 2 } }

    /** Posts [content] as Bob (a reply when [parentId] is set). */
    fun bobPosts(content: String, parentId: String? = null, channel: String = launch): Message = runBlocking {
        // Returns the message the server created, decoded from the response.
        bob.request("POST", "/channels/$channel/messages", Message.serializer(), body = buildJsonObject {
            put("content", content); parentId?.let { put("parent_id", it) }
        })
    }

    /** Waits for [condition], running the main looper meanwhile (view models work on the main dispatcher). */
    fun waitUntil(rule: ComposeContentTestRule, condition: () -> Boolean) {
        // The wait gives up after 10 s. The failure message lists every text on screen.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // hasText("", substring = true) matches every node that has any text.
            check(System.currentTimeMillis() < end) { "timed out; the screen shows: " + rule.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).fetchSemanticsNodes().flatMap { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } } }
            Thread.sleep(20)
            // Idling the main looper runs queued main-thread work, and waitForIdle then lets
            // compose settle.
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
        }
    }

    /**
     * Ann's socket is disconnected before the server it is connected to closes.
     */
    fun close() { container.socket.disconnect(); server.close() }
}

/** The stand-in with clients that sign up through the api, each with its own session (no app container). */
class ClientHarness(val server: StandInServer = StandInServer().start()) {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }

    /** A signed-in client: its api, store and user id. */
    inner class Client(email: String) {
        val store = InMemorySessionStore()
        val api = ApiClient({ config.apiBaseUrl }, store)
        val id = runBlocking { AuthRepository(api, store, scope).register(email, "password1", email.substringBefore('@')).id }
    }

    fun close() { scope.cancel(); server.close() }
}

/** Whether a node with exactly [text] is shown ([shown] = false: none is). */
fun ComposeContentTestRule.has(text: String, shown: Boolean = true) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown
