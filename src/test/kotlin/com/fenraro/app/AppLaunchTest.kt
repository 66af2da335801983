package com.fenraro.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.fenraro.stub.StandInApplication
import com.fenraro.stub.addChannel
import com.fenraro.stub.addWorkspace
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Tests of the app as Android starts it (StandInApplication with the stand-ins, then its activities):
 * Ada's account, her workspace and its #general, and a wait that lets the main looper run.
 */
abstract class AppLaunchTest {
    @get:Rule val rule = createEmptyComposeRule()

    protected val app = ApplicationProvider.getApplicationContext<StandInApplication>()
    protected val server = app.server
    /**
     * These fields run in order: the account, then a workspace owned by it, then a channel in that
     * workspace.
     */
    protected val me = server.addAccount("ada@example.com", "correct horse", "Ada")
    protected val ws = server.addWorkspace("Acme", me.id)
    protected val general = server.addChannel(ws, "general", me.id)

    /**
     * Blocks the test thread until login returns.
     */
    protected fun signIn() = runBlocking { app.container.authRepository.login("ada@example.com", "correct horse") }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        // The 20 second budget is measured on the wall clock, not on the looper's idle time.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // On timeout the message lists the texts on screen plus foreground, socket and request
            // state, to show where the app stopped.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; the screen shows: " + runCatching { rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) } }.getOrNull() + " foreground=" + app.container.inForeground + " socket=" + app.container.socket.state.value + " requests=" + server.requests }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // delayed work (such as the process stop) comes due
            runCatching { rule.waitForIdle() } // nothing to wait for while the activity is in the background
        }
    }

    /**
     * Collects text depth-first, each node's own text before its children's.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    /**
     * True when at least one node matches; substring lets partial text count.
     */
    protected fun shows(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}
