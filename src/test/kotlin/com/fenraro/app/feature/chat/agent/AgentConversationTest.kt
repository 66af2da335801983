/*
 * Tests agent direct messages and encrypted DMs under Robolectric against the StandInServer, with
 * Ann's harness connected when each test instance is built. The view model is created lazily on
 * first use. It loads the agent DM, then blocks until Ann's socket is subscribed to that DM, so
 * agent events are not missed. ask sends a message and waits until a finished bot reply sits after
 * it, and row renders a single MessageRow bound to live state. Tests mix Compose assertions with
 * checks on the server's agents, chat and profile data and its request log, and several first
 * adjust server behaviour such as the step delay or voice streaming.
 */
package com.fenraro.app.feature.chat.agent

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.ChatHarness
import com.fenraro.app.feature.chat.ChatViewModel
import com.fenraro.app.feature.chat.MessageRow
import com.fenraro.app.feature.chat.MessageRowHandlers
import com.fenraro.app.feature.chat.OutboxAttachment
import com.fenraro.app.feature.chat.e2e.LegacyE2EService
import com.fenraro.app.feature.chat.e2e.PrefsE2EKeyStore
import com.fenraro.app.feature.chat.eventually
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.chat.voice.TtsClient
import com.fenraro.app.feature.chat.voice.VoiceChatController
import com.fenraro.stub.StandInKeystore
import com.fenraro.stub.StandInServer
import com.fenraro.stub.WorkspaceData
import com.fenraro.stub.addAgentDm
import com.fenraro.stub.addConnection
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.agents
import com.fenraro.stub.chat
import com.fenraro.stub.profileData
import com.fenraro.stub.seedEncryptedMessage
import com.fenraro.stub.workspaceData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWebView

/** Agents in a DM (live steps, approvals, tools, preview, voice) and encrypted DMs, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class AgentConversationTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    /**
     * The harness connects at construction, so its socket is up before the view model subscribes.
     */
    private val h = ChatHarness(server, "ann@example.com").also { it.connect() }
    private val ws = server.addWorkspace("Acme", h.user.id)
    /**
     * addAgentDm returns a pair: first is the DM channel id, and second is passed to
     * AgentToolsModel below.
     */
    private val agent = server.addAgentDm(ws, h.user.id, "Helper")
    private val dm = agent.first
    /**
     * Laziness lets a test adjust server settings before the first load; the first access blocks
     * until both the load and the subscription are done.
     */
    private val vm: ChatViewModel by lazy {
        h.viewModel().also { runBlocking { it.loadChannel(dm, isDM = true) } }
            // The agent's events reach only clients subscribed to the DM, so nothing is asked before that.
            .also { eventually { server.sockets.any { s -> s.userId == h.user.id && "channel:$dm" in s.subscriptions } } }
    }

    // The view model's socket collector runs off the paused main looper, as in ChatViewModelTest.
    @Before fun setUp() = Dispatchers.setMain(Dispatchers.Default)
    @After fun tearDown() { h.close(); server.close(); Dispatchers.resetMain() }

    /**
     * This is the last bot message not marked as working. agentWorking may be null, and that
     * counts as finished because only true is excluded.
     */
    private fun reply(): Message? = vm.state.value.messages.lastOrNull { it.isBotMessage && it.agentWorking != true }

    private fun ask(text: String): Message {
        assertTrue(vm.sendMessage(text))
        // The wait passes only once the question is in the list and a finished reply sits at a
        // later index. For example, with the question at index 3, a reply at 4 qualifies but an
        // older reply at 1 does not.
        eventually { vm.state.value.messages.any { it.content == text } && reply()?.let { r -> vm.state.value.messages.indexOf(r) > vm.state.value.messages.indexOfFirst { it.content == text } } == true }
        return reply()!!
    }

    /**
     * Composes one MessageRow. The id from message() picks the live copy from state, so changes
     * such as an approval re-render it; message() itself is used when state lacks that id.
     */
    private fun row(message: () -> Message?, handlers: MessageRowHandlers) = rule.setContent {
        MaterialTheme {
            val s by vm.state.collectAsState()
            (s.messages.firstOrNull { it.id == message()?.id } ?: message())?.let {
                MessageRow(it, isMine = false, decrypted = s.decrypted[it.id], context = MessageMarkdown.Context(), handlers = handlers, selfId = h.user.id)
            }
        }
    }

    @Test
    fun liveStepsShowInTheStripAndSheetWhileTheAgentWorksThenStop() {
        // A 400 ms step delay keeps the agent busy long enough for the intermediate status to be
        // observed.
        server.agents.stepMs = 400
        var status: String? = null
        rule.setContent {
            MaterialTheme {
                val s by vm.state.collectAsState()
                // status is assigned during composition, so the waits below can read the label
                // from outside Compose.
                status = agentStatusLabel(true, s.messages, s.isAgentThinking, s.agentSteps, isOnline = true, isConnected = true)
                status?.let { AgentActivityStrip("Helper", it, s.agentSteps, s.isAgentThinking) {} }
                AgentActivitySheet("Helper", s.agentSteps, s.isAgentThinking) {}
            }
        }
        assertTrue(vm.sendMessage("hello"))
        rule.waitUntil(10_000) { status == "Reading the conversation" }
        rule.onNodeWithText("Helper: Reading the conversation").assertExists()
        rule.onNodeWithText("Helper is working…").assertExists()
        // Once thinking ends, the label must clear and no Helper: line may remain, while the sheet
        // switches to its finished summary.
        rule.waitUntil(10_000) { !vm.state.value.isAgentThinking }
        rule.waitUntil(5_000) { status == null }
        rule.onAllNodesWithText("Helper: ", substring = true).assertCountEquals(0)
        rule.onNodeWithText("Agent finished").assertExists()
        // The internal _thinking step is not a tool call.
        rule.onNodeWithText("Ran 2 tool calls").assertExists()
        // compose_reply is listed among the tool calls shown in the sheet.
        rule.onNodeWithText("compose_reply").assertExists()
        assertTrue(reply()!!.content.startsWith("You said: hello."))
    }

    @Test
    fun approveFromTheCardThenAnAnsweredActionRefetches() {
        // /confirm makes the agent reply with a pending action whose id is read from the reply's
        // action metadata.
        val asked = ask("/confirm Send the weekly report")
        val actionId = getActionMetadata(asked)!!.pendingActionId!!
        // Only resolvePendingAction is wired up; the other handlers do nothing.
        row({ asked }, MessageRowHandlers({ _, _ -> }, {}, resolvePendingAction = vm::resolvePendingAction))
        rule.onNodeWithText("Send the weekly report").assertExists()
        rule.onNodeWithText("Approve").performClick()
        // The card switches to its approved state, and the server records the action as approved.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("✓ Approved").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("approved", server.agents.actions[actionId]!!.status)

        // Answering again conflicts: the server's message comes back and the state is fetched again.
        server.requests.clear()
        // The second answer returns the server's message as the error string and causes the DM's
        // messages to be fetched again, while the status stays approved.
        val error = runBlocking { vm.resolvePendingAction(actionId, false, null) }
        assertEquals("This request was already answered.", error)
        assertTrue(server.requests.any { it.startsWith("GET /api/v1/channels/$dm/messages") })
        assertEquals("approved", server.agents.actions[actionId]!!.status)
        // A malformed id never reaches the server.
        assertEquals("This request can't be answered here.", runBlocking { vm.resolvePendingAction("not-a-uuid", true, null) })
    }

    @Test
    fun toolsSheetStartsListsActivatesAndDeletesChatsFilesAndConnectors() {
        // The model works directly on the API, using the agent id from the DM pair.
        val tools = AgentToolsModel(h.api, ws, agent.second, dm)
        ask("first topic")
        // newConversation starts a second session, so the list then holds two sessions titled by
        // their first messages.
        assertTrue(runBlocking { tools.newConversation() })
        ask("second topic")
        // This connection belongs to Ann and feeds the connectors page; its id is compared with
        // the permission granted below.
        val github = server.addConnection(h.user.id, "github", "GitHub", "🐙", "ann-gh")
        val upload = File.createTempFile("notes", ".txt").apply { writeText("agenda") }
        // sheet is Compose state, so assigning it later switches the page shown by the same
        // AgentToolsSheet.
        var sheet by mutableStateOf(AgentSheet.SESSIONS)
        Dispatchers.resetMain() // the sheet's lifecycle-aware collection needs the real main thread
        rule.setContent { MaterialTheme { AgentToolsSheet(sheet, "Helper", tools, onActivated = {}, onDismiss = {}) } }

        rule.waitUntil(5_000) { rule.onAllNodesWithText("second topic").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("first topic").assertExists()
        // Index 1 activates first topic, as the wait confirms, so the list shows the newer session
        // first.
        rule.onAllNodesWithText("Open")[1].performClick()
        rule.waitUntil(5_000) { server.agents.sessions.single { it.active }.title == "first topic" }
        // Index 0 therefore deletes second topic, which must leave both the list and the server.
        rule.onAllNodesWithText("Delete")[0].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("second topic").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.agents.sessions.none { it.title == "second topic" })

        sheet = AgentSheet.FILES
        // The files page needs a drive id before any upload, and it is loaded once the page opens.
        rule.waitUntil(5_000) { tools.state.value.driveId != null }
        // The size 6 matches the six bytes of agenda written to the temp file.
        assertTrue(runBlocking { tools.uploadFile(OutboxAttachment("a1", "notes.txt", "text/plain", 6, upload.path)) })
        rule.onNodeWithText("notes.txt").assertExists()
        assertEquals("agenda", String(server.agents.files.single().bytes))
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("notes.txt").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.agents.files.isEmpty())

        sheet = AgentSheet.CONNECTORS
        rule.waitUntil(5_000) { rule.onAllNodesWithText("GitHub").fetchSemanticsNodes().isNotEmpty() }
        // Add grants the agent this connection; the granted line names ann, and the server holds
        // exactly one permission.
        rule.onNodeWithText("Add").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Granted by ann").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(github, server.agents.perms.single().connectionId)
        // Remove revokes the grant, bringing back Add and emptying the server's permission list.
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Add").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(server.agents.perms.isEmpty())
    }

    @Test
    fun sandboxPreviewOpensTheLinkedPageInTheWebViewWithItsRules() {
        // /preview makes the agent reply with a sandbox preview of the given HTML.
        val asked = ask("/preview <h1>Dashboard</h1>")
        var open by mutableStateOf<SandboxPreview?>(null)
        rule.setContent {
            MaterialTheme {
                MessageRow(asked, isMine = false, decrypted = null, context = MessageMarkdown.Context(),
                    handlers = MessageRowHandlers({ _, _ -> }, {}, onOpenPreview = { open = it }))
                // The full preview is shown only while open is set, and its close callback clears
                // it.
                open?.let { LivePreviewFull(h.api, it) { open = null } }
            }
        }
        rule.onNodeWithText("▶ Open preview").performClick()
        // atLeastOneRootRequired = false lets the wait poll even before any compose root is found.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("live-preview").fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty() }
        // The WebView is found by scanning window views, and the wait allows it to be absent or
        // not yet loaded at first.
        rule.waitUntil(10_000) { webView() != null && shadowOf(webView()).lastLoadedUrl != null }
        val url = shadowOf(webView()).lastLoadedUrl
        val sandbox = server.agents.sandboxes.values.single()
        // The WebView loads the sandbox's page on the server's own origin.
        assertEquals("https://${server.domain}/api/v1/sandboxes/${sandbox.id}/page/", url)
        // The preview stays on its own origin; other web pages go outside; other schemes are blocked.
        val client = (Shadow.extract<ShadowWebView>(webView()).webViewClient as LivePreviewWebViewClient)
        // previewNavigation is checked directly: the same origin is allowed, another https site
        // opens outside, and a non-web scheme is blocked.
        assertEquals(PreviewNav.ALLOW, previewNavigation("https://${server.domain}/next", "https://${server.domain}"))
        assertEquals(PreviewNav.EXTERNAL, previewNavigation("https://example.com/", "https://${server.domain}"))
        assertEquals(PreviewNav.BLOCK, previewNavigation("javascript:alert(1)", "https://${server.domain}"))
        assertNotNull(client)
    }

    private fun webView(): WebView? {
        // Depth-first search through a view tree that returns the first WebView found.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Scans each window's root view in turn until one contains a WebView.
        return android.view.WindowManagerGlobal.getInstance().windowViews.firstNotNullOfOrNull { find(it) }
    }

    @Test
    fun voiceChatSendsWithTheVoiceFlagPlaysChunksInOrderAndSynthesizesWhenNoneCome() {
        val played = CopyOnWriteArrayList<String>()
        // TtsClient gets its own OkHttp client, which adds Ann's bearer token to each request.
        val http = OkHttpClient.Builder().addInterceptor { c ->
            c.proceed(c.request().newBuilder().header("Authorization", "Bearer ${h.store.accessToken}").build())
        }.build()
        // SupervisorJob keeps one failed child from cancelling the rest of the scope; the scope is
        // cancelled at the end of the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = VoiceChatController(
            ApplicationProvider.getApplicationContext(), scope, vm,
            TtsClient(http, { "https://${server.domain}/api/v1" }), ws,
            play = { played += String(it).removePrefix("ID3").trimEnd('\u0000') },
        )
        // With hands-free off, the second turn is started explicitly with talk.
        controller.setHandsFree(false)
        fun say(text: String) {
            // Feeds one recognition result to the latest recognizer shadow, then idles the main
            // looper so its callbacks run.
            val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            shadowOf(Looper.getMainLooper()).idle()
        }
        controller.activate()
        say("hi there")
        // Two streamed chunks are expected for this turn.
        eventually { played.size == 2 }
        val sent = server.chat.messages[dm]!!.first { it.content == "hi there" }
        // The sent message carries voice_mode set to true in its metadata.
        assertEquals("true", (sent.metadata as JsonObject)["voice_mode"]!!.jsonPrimitive.content)
        // Chunk 1 arrived before chunk 0; they play in order.
        assertEquals(listOf("You said: hi there.", "I read 0 earlier messages here."), played)
        // While streamed audio arrives, no synthesize request is made.
        assertFalse(server.requests.any { it.contains("/tts/synthesize") })

        // With streaming off, the next turn has to fetch its speech through the synthesize
        // endpoint, and the test waits until the controller is idle.
        server.agents.voiceStreaming = false
        eventually { controller.state.value.phase == com.fenraro.app.feature.chat.voice.VoicePhase.IDLE }
        controller.talk()
        say("again")
        eventually { played.size == 3 }
        assertTrue(server.requests.contains("POST /api/v1/workspaces/$ws/tts/synthesize"))
        // The third entry is the whole synthesized reply. It counts two earlier messages, the
        // first question and its reply, against 0 on the first turn.
        assertEquals("You said: again. I read 2 earlier messages here.", played[2])
        controller.release()
        scope.cancel()
    }

    @Test
    fun encryptedDmRegistersTheDeviceDecryptsAndShowsANoticeForWhatItCannotRead() {
        // Installed before the E2E service is created, so its key work uses the installed
        // keystore.
        StandInKeystore.install()
        val bob = server.addAccount("bob@example.com", "password1", "Bob")
        server.addMember(ws, bob.id)
        // The DM is added while holding the workspaceData lock, so the server sees it complete.
        val peer = synchronized(server.workspaceData) {
            WorkspaceData.Dm("dm-bob", ws, mutableListOf(h.user.id, bob.id), lastActivity = 1).also { server.workspaceData.dms[it.id] = it }.id
        }
        val secret = server.seedEncryptedMessage(peer, bob.id, "the plan is on")
        // readable = false seeds a message this device can't decrypt.
        val unreadable = server.seedEncryptedMessage(peer, bob.id, "lost", readable = false)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // e2e is set before the channel loads, so device registration and decryption happen during
        // that load.
        vm.e2e = LegacyE2EService(h.api, PrefsE2EKeyStore(context), "Test phone")
        runBlocking { vm.loadChannel(peer, isDM = true) }
        eventually { vm.state.value.decrypted[secret] == "the plan is on" }
        // Loading registered exactly one device for Ann, under the given name.
        assertEquals("Test phone", server.profileData.devices[h.user.id]!!.single()["device_name"]!!.jsonPrimitive.content)
        // The DM's session key was fetched for decryption.
        assertTrue(server.requests.any { it == "GET /api/v1/encryption/dms/$peer/session-key" })
        // The unreadable message renders with the encrypted-message notice instead of its text.
        row({ vm.state.value.messages.firstOrNull { it.id == unreadable } }, MessageRowHandlers({ _, _ -> }, {}))
        rule.onNodeWithText("\uD83D\uDD12 Encrypted message").assertExists()
        // The device key survives: a second service on the same store reuses the registered device.
        val again = LegacyE2EService(h.api, PrefsE2EKeyStore(context), "Test phone")
        // ensureDevice returns the id already registered on the server, so no second device is
        // created.
        assertEquals(server.profileData.devices[h.user.id]!!.single()["id"]!!.jsonPrimitive.content, runBlocking { again.ensureDevice(h.user.id) })
    }
}
