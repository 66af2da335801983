/*
 * Drives MainActivity end to end under Robolectric, against the test server and account the base
 * class sets up. Each test seeds server data first. It then either signs in through the auth
 * repository before launching, so the app starts signed in, or signs in through the screen. Next
 * it acts through the Compose rule and polls with waitFor until an effect shows on screen, in the
 * server's records or in the app container's state. Server collections are read and written under
 * their own locks. The activity scenario is kept so tests can drive its lifecycle and close it
 * afterwards.
 */
package com.fenraro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.espresso.Espresso
import com.fenraro.stub.addAgentDm
import com.fenraro.stub.agents
import com.fenraro.stub.extras
import com.fenraro.stub.huddles
import com.fenraro.stub.seedEncryptedMessage
import com.fenraro.stub.BoardStore
import com.fenraro.stub.boards
import java.util.UUID
import java.io.InputStream
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.feature.registry.FeatureRegistry
import com.fenraro.app.feature.settings.AppearanceMode
import com.fenraro.stub.StandInApplication
import com.fenraro.stub.addChannel
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.ChatData
import com.fenraro.stub.addMember
import com.fenraro.stub.chat
import com.fenraro.stub.seedMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.compose.ui.semantics.getOrNull

/** The app from its launch: NzeroApplication (with the stand-ins) and MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppLaunchTest() {
    /**
     * The scenario is nullable so tearDown closes only a launched activity. Tests that relaunch
     * overwrite it after closing the previous one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closing destroys the activity, so no activity carries over into the next test.
     */
    @After fun tearDown() { scenario?.close() }

    /**
     * Launching is kept separate so tests can seed data and sign in before the activity starts.
     */
    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Scrolls the sidebar's list to the row with [text] and taps it. */
    private fun tapRow(text: String) {
        // The list composes only rows near the viewport, so the target is scrolled into existence
        // before it can be clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        // Matching only inside the scrollable list skips other nodes that show the same text.
        rule.onNode(hasText(text) and hasAnyAncestor(hasScrollToNodeAction())).performClick()
    }


    /**
     * Needs the app to start signed out. It finishes once the seeded workspace's name is listed.
     */
    private fun signInThroughTheScreen() {
        waitFor("the sign-in screen") { shows("Sign in to continue") }
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("correct horse")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("the workspace list") { shows("Acme") }
    }


    @Test
    fun coldStartSignInPickAWorkspaceOpenAChannelAndSendAMessage() {
        launch()
        signInThroughTheScreen()
        rule.onNodeWithText("Channels").performClick()
        waitFor("the channel list") { shows("general") }
        rule.onNodeWithText("general").performClick()
        waitFor("the conversation") { shows("Message # general") }
        rule.onNodeWithText("Message # general").performTextInput("hello from the app")
        rule.onNodeWithText("Send").performClick()
        // The server's message store is read under the same lock used to seed it. The test then
        // separately waits for the text on screen.
        waitFor("the sent message") { synchronized(server.chat) { server.chat.messages[general].orEmpty().any { it.content == "hello from the app" } } }
        waitFor("the message on screen") { shows("hello from the app") }
    }

    @Test
    fun aMessagesReplyCountOpensItsThread() {
        val bo = server.addAccount("bo@example.com", "password1", "Bo")
        server.addMember(ws, bo.id)
        val parent = server.seedMessage(general, bo.id, "shall we ship?")
        synchronized(server.chat) {
            // The reply carries the parent message's id, which is what makes the parent show "1
            // reply".
            server.chat.messages.getValue(general) += ChatData.Msg("r1", general, bo.id, "yes, today", parent, null, "2026-12-13T10:00:00Z")
        }
        signIn()
        launch()
        waitFor("the sidebar") { shows("Channels") }
        rule.onNodeWithText("Channels").performClick()
        waitFor("the channel list") { shows("general") }
        rule.onNodeWithText("general").performClick()
        waitFor("the reply count") { shows("1 reply") }
        rule.onNodeWithText("1 reply").performClick()
        waitFor("the thread") { shows("yes, today") }
    }

    @Test
    fun aSecondStartRestoresTheSessionAndOfflineShowsTheCachedUser() {
        // The session is stored before the first launch, and the restart makes the next launch
        // restore it.
        signIn()
        app.restart()
        launch()
        waitFor("the workspace list without signing in") { shows("Acme") }
        // The first activity is closed before the server goes down, so the next launch is a fresh
        // start.
        scenario!!.close()

        server.close() // the server is unreachable on the next start
        app.restart()
        launch()
        // The restored session must be marked offline and still belong to the same user.
        waitFor("the cached user, offline") {
            (app.container.authRepository.state.value as? SessionState.LoggedIn)?.let { it.offline && it.user.id == me.id } == true
        }
    }

    @Test
    fun theSocketRunsOnlyWhileSignedInAndInTheForegroundAndTheTokenIsRefreshedOnStart() {
        server.accessTtlSeconds = 600 // inside the refresh margin
        launch()
        // No socket may open before anyone signs in.
        assertTrue(server.sockets.isEmpty())
        signInThroughTheScreen()
        // The wait is for this user's socket with two joined entries.
        waitFor("the socket") { server.sockets.any { it.userId == me.id && it.joined.size == 2 } }
        // Clearing the request log means the later refresh check sees only requests made after the
        // return to the foreground.
        server.requests.clear()
        // The process leaves the foreground (as the system reports it) and comes back.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The activity is stopped and the process lifecycle gets ON_STOP. On return, the order
        // reverses: ON_START first, then the activity resumes.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        waitFor("the socket to pause in the background") { server.sockets.none { it.userId == me.id } }
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        // The token refresh request is expected on the way back to the foreground.
        waitFor("the token refresh on start") { "POST /api/v1/auth/refresh" in server.requests }
        waitFor("the socket again") { server.sockets.any { it.userId == me.id } }
    }

    @Test
    fun everyFeatureAreaOpensFromTheShell() {
        signIn()
        launch()
        waitFor("the sidebar") { shows("Workspace") }
        // For each registered area, the test opens the Workspace menu, taps the area's row, and
        // waits until the title shows and "Invite people" is gone. It then presses back.
        for (area in FeatureRegistry.app.all) {
            rule.onNodeWithText("Workspace").performClick()
            waitFor("the ${area.title} entry") { shows(area.title) }
            tapRow(area.title)
            waitFor("the ${area.title} area") { rule.onAllNodes(hasText(area.title)).fetchSemanticsNodes().isNotEmpty() && !shows("Invite people") }
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Either text counts as having returned to the sidebar.
            waitFor("back to the sidebar") { shows("Invite people") || shows("Chats") }
        }
    }

    @Test
    fun signOutReturnsToTheSignInScreenAndClearsTheAccountsData() {
        signIn()
        launch()
        waitFor("the sidebar") { shows("Workspace") }
        rule.onNodeWithText("Workspace").performClick()
        tapRow("Profile")
        waitFor("the profile") { shows("Sign out") }
        // The button is scrolled to first, since it may sit below the visible part of the profile.
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        waitFor("the sign-in screen") { shows("Sign in to continue") }
        // Signing out must end every server session for the user and clear the stored access
        // token. The socket is awaited separately, as it may close later.
        assertEquals(0, server.liveSessions(me.id))
        assertEquals(null, app.container.sessionStore.accessToken)
        waitFor("the socket to close") { server.sockets.none { it.userId == me.id } }
    }

    @Test
    fun theThemeFollowsTheStoredAppearanceAndTheSystemBarsFollowTheTheme() {
        signIn()
        // The mode is stored before launch, so the first frame is already dark and the status-bar
        // icons must not be light.
        app.container.themeManager.setMode(AppearanceMode.DARK)
        launch()
        waitFor("the shell") { shows("Acme") }
        scenario!!.onActivity { a ->
            val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
            assertFalse(bars.isAppearanceLightStatusBars)
        }
        // Switching after launch checks that the bars follow a live theme change, not just the
        // theme at startup.
        app.container.themeManager.setMode(AppearanceMode.LIGHT)
        waitFor("light bars") {
            var light = false
            // onActivity runs the block on the main thread before returning, so `light` is set by
            // the time it is read.
            scenario!!.onActivity { a -> light = WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars }
            light
        }
    }

    /**
     * Signs in, launches, opens the section and then the named row, and waits for the composer's
     * placeholder text.
     */
    private fun openConversation(section: String, name: String, composer: String) {
        signIn()
        launch()
        waitFor("the sidebar") { shows("Channels") }
        rule.onNodeWithText(section).performClick()
        waitFor("the $name row") { shows(name) }
        rule.onNodeWithText(name).performClick()
        waitFor("the conversation") { shows(composer) }
    }

    @Test
    fun anAgentDmShowsItsStepsAnswersItsActionCardAndOffersItsToolsAndVoice() {
        val (dm, _) = server.addAgentDm(ws, me.id, "Helper")
        server.agents.stepMs = 400
        // The message is stored encrypted, and the wait is for its plain text on screen.
        server.seedEncryptedMessage(dm, me.id, "the plan is on")
        openConversation("Direct messages", "Helper", "Message Helper")
        waitFor("the decrypted message") { shows("the plan is on") }
        // This message makes the agent show an action card with an Approve button. Approving it is
        // then checked in the server's action records.
        rule.onNodeWithText("Message Helper").performTextInput("/confirm Send the weekly report")
        rule.onNodeWithText("Send").performClick()
        waitFor("the activity strip") { shows("Helper: ", substring = true) }
        rule.onNode(hasText("Helper: ", substring = true)).performClick()
        waitFor("the activity sheet") { shows("Reading the conversation") }
        Espresso.pressBack()
        waitFor("the action card") { shows("Approve") }
        rule.onNodeWithText("Approve").performClick()
        waitFor("the approval") { synchronized(server.agents) { server.agents.actions.values.any { it.status == "approved" } } }
        assertFalse(shows("Someone")) // the agent's reply is named after the agent

        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Files").performClick()
        waitFor("the agent's files") { shows("Helper's files") }
        Espresso.pressBack()
        // The microphone permission is granted before tapping the microphone, so the voice overlay
        // can open.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("🎙").performClick()
        waitFor("the voice overlay") { shows("Hands-free") }
        assertFalse(shows("Start a huddle")) // an agent DM has no call button
    }

    @Test
    fun aMessageWithNoRepliesStartsItsThreadFromItsActions() {
        val root = server.seedMessage(general, me.id, "Lunch plans?")
        openConversation("Channels", "general", "Message # general")
        waitFor("the message") { shows("Lunch plans?") }
        rule.onNodeWithText("Lunch plans?").performTouchInput { longClick() }
        rule.onNodeWithText("Reply in thread").performClick()
        waitFor("the thread") { shows("Thread") }
        rule.onNodeWithText("Reply in thread").performTextInput("Tacos")
        rule.onNodeWithText("Send").performClick()
        // The reply must be stored with the root message as its parent.
        waitFor("the reply") { synchronized(server.chat) { server.chat.messages[general].orEmpty().any { it.parentId == root && it.content == "Tacos" } } }
    }

    @Test
    fun aChannelsCallButtonStartsAHuddleAndTheComposerAttachesFiles() {
        openConversation("Channels", "general", "Message # general")
        // A file over the 25 MiB budget is refused; a small one uploads after the message posts.
        val big = Uri.parse("content://com.example.files/big.bin")
        val small = Uri.parse("content://com.example.files/notes")
        val resolver = shadowOf(app.contentResolver)
        // The stream yields zero bytes while the counter is at most 25 × 1024 × 1024, so it ends
        // one byte past 25 MiB.
        resolver.registerInputStream(big, object : InputStream() { var n = 0L; override fun read() = if (n++ <= 25L * 1024 * 1024) 0 else -1 })
        resolver.registerInputStream(small, "agenda".byteInputStream())
        for (uri in listOf(big, small)) {
            rule.onNodeWithText("Attach").performClick()
            scenario!!.onActivity { a ->
                val started = shadowOf(a).nextStartedActivityForResult
                // Attach starts an activity for a result. The test takes that started intent and
                // answers it with the file's URI.
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        // The refusal message and the small file's attachment chip must both appear.
        waitFor("the refusal and the attached file") { shows("Attachments must total 25 MB or less.") && shows("📎 ", substring = true) }
        rule.onNodeWithText("Message # general").performTextInput("agenda attached")
        rule.onNodeWithText("Send").performClick()
        waitFor("the upload") { synchronized(server.extras) { server.extras.files.values.any { String(it.bytes) == "agenda" } } }

        // A video call with the microphone and camera allowed joins with the camera on.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("Start a huddle").performClick()
        rule.onNodeWithText("Start video call").performClick()
        // The call must be live on the server and, locally, be in the call with the camera on.
        waitFor("the huddle") { server.huddles.live(general) != null && app.container.huddles.state.value.let { it.inCall && it.cameraEnabled } }
    }

    @Test
    fun aTaskLinkOpensTheBoardAtItsTaskAndAChannelLinkOpensTheChannel() {
        val random = server.addChannel(ws, "random", me.id)
        val board = UUID.randomUUID().toString(); val task = UUID.randomUUID().toString()
        // The board, its column and the task are inserted under the boards lock before any screen
        // reads them.
        synchronized(server.boards) {
            server.boards.boards[board] = BoardStore.Board(board, ws, "Roadmap", null, null, "workspace", mutableSetOf(me.id))
            server.boards.columns["col"] = BoardStore.Column("col", board, "To do", "#888888", 0, null, false)
            server.boards.tasks[task] = BoardStore.Task(task, board, "col", "Write the spec", "Draft it", "high", 0, null, null)
        }
        server.seedMessage(general, me.id, "more in n0://channel/$random")
        server.seedMessage(random, me.id, "see [the spec](n0://task/$board/$task)")
        openConversation("Channels", "general", "Message # general")
        // The channel link renders as "#random" inside the message text.
        waitFor("the message") { shows("more in #random") }
        rule.onNodeWithText("more in #random").performFirstLinkClick()
        // Following the link opens the other channel, where the task link shows its label "the
        // spec".
        waitFor("the linked channel") { shows("Message # random") && shows("see the spec") }
        rule.onNodeWithText("see the spec").performFirstLinkClick()
        // The task's description on screen shows the board opened at that task.
        waitFor("the task on its board") { shows("Draft it") }
    }
}
