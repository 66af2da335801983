package com.fenraro.app.feature.huddle

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.MainActivity
import com.fenraro.stub.StandInApplication
import com.fenraro.stub.addChannel
import com.fenraro.stub.addWorkspace
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Picture-in-picture of a running call in the app (MainActivity, with the stand-ins). */
@RunWith(RobolectricTestRunner::class)
class HuddlePipTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<StandInApplication>()
    private val server = app.server
    private val me = server.addAccount("ada@example.com", "correct horse", "Ada")
    private val ws = server.addWorkspace("Acme", me.id)
    private val general = server.addChannel(ws, "general", me.id)
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runCatching { rule.waitForIdle() }
        }
    }

    @Test
    fun aRunningCallGoesToPictureInPictureWithActionsThatReachTheCall() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        runBlocking { app.container.authRepository.login("ada@example.com", "correct horse") }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val pushed = CopyOnWriteArrayList<PipParamsSpec>()
        scenario!!.onActivity { it.huddlePip!!.recorder = { spec -> pushed += spec } }
        waitFor("the shell") { rule.onAllNodes(hasText("Channels")).fetchSemanticsNodes().isNotEmpty() }

        val calls = app.container.huddles
        calls.join(general, "general", false, false, ws)
        waitFor("the call") { calls.state.value.isConnected && calls.state.value.micEnabled }
        // While the call runs, leaving the app enters PiP by itself (auto-enter, API 31+), offering the call's actions.
        waitFor("the call's PiP params") { pushed.lastOrNull()?.autoEnter == true }
        assertEquals(listOf("Mute", "Turn camera on", "Leave call"), pushed.last().buttons.map { it.title })

        rule.onNodeWithContentDescription("Picture-in-picture").performClick()
        scenario!!.onActivity { assertTrue(it.isInPictureInPictureMode) }
        assertTrue(pushed.last().entering)
        assertEquals(PipAction.entries, pushed.last().buttons.map { it.action })

        // The system sends the Mute action's broadcast when it is tapped in the PiP window.
        val intent = Intent(PipAction.MIC.intentAction).setClassName(app, HuddlePipActionReceiver::class.java.name).setPackage(app.packageName)
        val mute = PendingIntent.getBroadcast(app, 4900 + PipAction.MIC.ordinal, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        mute!!.send()
        waitFor("the microphone muted") { !calls.state.value.micEnabled }
        waitFor("the Unmute action") { pushed.last().buttons.first().title == "Unmute" }
    }
}
