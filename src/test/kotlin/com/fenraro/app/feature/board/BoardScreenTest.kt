/*
 * Drives BoardScreen in a Robolectric sandbox against StandInServer, through a real ApiClient,
 * PhoenixSocket and BoardViewModel for one signed-in account. The fields are built in declaration
 * order when the test instance is created. The server starts, ServerConfig points at its domain,
 * and the account is created and logged in synchronously, so the socket and view model already
 * have its user id. Each test seeds boards, columns and tasks over HTTP with post, then calls show
 * to connect and compose. It polls the semantics tree with waitForText because loading and socket
 * events land off the test thread.
 */
package com.fenraro.app.feature.board

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.stub.StandInServer
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Boards page through the real view model, ApiClient and socket, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardScreenTest {
    /**
     * setContent may be called only once on a compose rule per test, so show is the single place
     * that composes the screen.
     */
    @get:Rule val rule = createComposeRule()

    private val server = StandInServer().start()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    private val store = InMemorySessionStore()
    /**
     * The base URL is passed as a lambda rather than a value, so it reflects whatever config holds
     * when the client reads it.
     */
    private val api = ApiClient({ config.apiBaseUrl }, store)
    /**
     * Field initializers cannot suspend, hence runBlocking; the id has to exist before the socket
     * and view model below are built, since both take it.
     */
    private val me = runBlocking {
        server.addAccount("ada@example.com", "password1", "Ada")
        AuthRepository(api, store, scope).login("ada@example.com", "password1").id
    }
    /**
     * The token and socket URL are lambdas, so the token stored by the login above is available
     * when show connects later.
     */
    private val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { store.accessToken }, { config.webSocketUrl }, { me }, scope)
    /**
     * A fresh temporary directory per test instance means no board snapshot cached by another test
     * is read; the account key is a fixed string.
     */
    private val vm = BoardViewModel(api, DiskCache(Files.createTempDirectory("boards").toFile()), { "acct" }, currentUserId = { me })

    /**
     * Order matters: the socket goes down before the scope it runs in is cancelled, and any
     * pending board link request is consumed so it cannot reach the next test.
     */
    @After fun tearDown() { socket.disconnect(); scope.cancel(); server.close(); BoardLinkRequests.consume() }

    /**
     * Returns the created object's id, and the !! fails the test if the response has none; client
     * defaults to this test's account, and the live-update test passes another account's client.
     */
    private fun post(path: String, body: JsonObject, client: ApiClient = api): String = runBlocking {
        client.request("POST", "/workspaces/w1/boards$path", JsonObject.serializer(), body)["id"]!!.jsonPrimitive.content
    }

    private fun show() {
        // The socket connects before the screen is composed.
        socket.connect()
        rule.setContent { BoardScreen(vm, "w1", socket, onBack = {}) }
    }

    /**
     * Waits up to ten seconds for at least one node with exactly that text; fetchSemanticsNodes
     * returns an empty list rather than failing when nothing matches.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aTaskLinkOpensItsBoardAndTaskWhereACommentIsAdded() {
        // An extra board is created first, so the link has to select Launch by its id and cannot
        // rely on it being the only board.
        post("", buildJsonObject { put("name", "First") })
        val board = post("", buildJsonObject { put("name", "Launch") })
        val column = post("/$board/columns", buildJsonObject { put("title", "To do") })
        val task = post("/$board/tasks", buildJsonObject { put("title", "Press kit"); put("column_id", column) })

        // The link request is queued before the screen exists, so the screen has to pick up a
        // request that was already pending when it appeared.
        BoardLinkRequests.request(BoardLink.parse("n0://task/$board/$task")!!)
        show()
        waitForText("Task Details")
        rule.onNodeWithText("Press kit").assertExists()
        rule.onNodeWithText("No comments yet").assertExists()
        rule.onNodeWithText("Add a comment\u2026").performTextInput("Draft attached")
        rule.onNodeWithText("Post").performClick()
        waitForText("Draft attached")
        // The active board follows the link's board id, not the first board created.
        assertEquals("Launch", vm.state.value.activeBoard?.name)

        // Leaving task details returns to the board view, which still lists the task.
        rule.onNodeWithText("\u2190").performClick()
        waitForText("+ Add task")
        rule.onNodeWithText("Press kit").assertExists()
    }

    @Test
    fun changesByAnotherClientArriveLiveOnTheOpenBoard() {
        val board = post("", buildJsonObject { put("name", "Launch") })
        val column = post("/$board/columns", buildJsonObject { put("title", "To do") })
        show()
        waitForText("+ Add task")
        // Waits until the server has seen this client subscribe to this board; a change posted
        // before that could be missed. Each lobbyEvents entry is read by its second field as the
        // event name and its third as the payload.
        rule.waitUntil(10_000) { server.lobbyEvents.any { it.second == "board.subscribe" && it.third["board_id"]?.jsonPrimitive?.content == board } }

        // Another member, on another device.
        server.addAccount("bo@example.com", "password1", "Bo")
        // A separate session store keeps the second account's token from replacing this test's
        // token.
        val otherStore = InMemorySessionStore()
        val other = ApiClient({ config.apiBaseUrl }, otherStore)
        runBlocking { AuthRepository(other, otherStore, scope).login("bo@example.com", "password1") }
        // This test never reloads after show, so the task can only appear on screen through a live
        // socket event.
        post("/$board/tasks", buildJsonObject { put("title", "Book venue"); put("column_id", column) }, other)
        waitForText("Book venue")
        // A column rename checks a second kind of event, an update to an existing item rather than
        // a new one.
        runBlocking { other.send("PUT", "/workspaces/w1/boards/$board/columns/$column", buildJsonObject { put("title", "Backlog") }) }
        waitForText("Backlog")
    }
}
