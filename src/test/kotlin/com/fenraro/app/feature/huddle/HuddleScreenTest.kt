/*
 * Renders HuddleScreen for a HuddleManager that has already joined a channel, then drives its
 * controls: mute, minimize, the leave confirmation, and screen sharing through capture consent.
 * signedIn builds a manager without connecting its socket or calling start, and the tests join
 * directly with it. waitFor lets Compose go idle between polls, so the UI and the manager state
 * move forward together.
 */
package com.fenraro.app.feature.huddle

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.stub.StandInCallRoom
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.huddles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The call screen's controls through HuddleManager, against the stand-in server and room. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HuddleScreenTest {
    /**
     * An Android compose rule is used because the share test needs rule.activity to reach the
     * started-activity shadow.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }

    @After fun tearDown() { scope.cancel(); server.close() }

    /**
     * Polls for up to 10,000 ms and throws IllegalStateException with "timed out" once the
     * deadline passes; waitForIdle between checks lets recomposition catch up.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; rule.waitForIdle(); Thread.sleep(20) }
    }

    /** A registered user and the huddle manager of their app. */
    private fun signedIn(email: String, name: String): Pair<User, HuddleManager> {
        val store = InMemorySessionStore()
        val api = ApiClient({ config.apiBaseUrl }, store)
        val user = runBlocking { AuthRepository(api, store, scope).register(email, "password1", name) }
        val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { store.accessToken }, { config.webSocketUrl }, { user.id }, scope)
        return user to HuddleManager(api, socket, { StandInCallRoom(server.huddles.media) }, { user }, scope, apiBaseUrl = { config.apiBaseUrl })
    }

    @Test
    fun muteAndLeaveFromTheCallScreen() {
        val (user, manager) = signedIn("ada@example.com", "Ada")
        // addWorkspace returns the "w1" id that addChannel needs; these ids must match the join
        // below.
        server.addChannel(server.addWorkspace("Acme", user.id, id = "w1"), "general", user.id, id = "c-general")
        manager.join("c-general", "general", false, false, "w1")
        // Content is set only after the call is connected with the mic on, so the screen starts
        // with the "Mute microphone" control.
        waitFor { manager.state.value.isConnected && manager.state.value.micEnabled }

        rule.setContent {
            val state by manager.state.collectAsStateWithLifecycle()
            // The channelId guard removes the screen after leaving; minimizing does not remove it,
            // because channelId is still set.
            if (state.channelId != null) HuddleScreen(state, manager)
        }
        rule.onNodeWithText("#general").assertExists()
        rule.onNodeWithText("You're the first here. Others can join from the conversation.").assertExists()

        rule.onNodeWithContentDescription("Mute microphone").performClick()
        waitFor { !manager.state.value.micEnabled }
        rule.onNodeWithContentDescription("Unmute microphone").assertExists()

        // Minimize only clears showCallScreen; showCallScreen() sets it again before the leave
        // steps.
        rule.onNodeWithText("⌄ Minimize").performClick()
        waitFor { !manager.state.value.showCallScreen }
        manager.showCallScreen()

        // onFirst picks one of several "Leave" nodes, and the OnClick semantics action is invoked
        // directly.
        rule.onAllNodesWithText("Leave").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Leave the huddle?").assertExists()
        // The confirm button is picked by its dialog ancestor, which tells it apart from the
        // screen's own Leave.
        rule.onNode(hasText("Leave") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { manager.state.value.channelId == null }
        assertNull(manager.state.value.sessionId)
        // After leaving, the media room checked by name has no participants.
        assertFalse(server.huddles.media.participants("clovr-cgeneral").isNotEmpty())
    }

    @Test
    fun shareTheScreenWithTheCaptureConsentAndTheOthersSeeIt() {
        val (ada, adaCalls) = signedIn("ada@example.com", "Ada")
        val (bo, boCalls) = signedIn("bo@example.com", "Bo")
        server.addChannel(server.addWorkspace("Acme", ada.id, id = "w1"), "general", ada.id, id = "c-general")
        server.addMember("w1", bo.id)
        adaCalls.join("c-general", "general", false, false, "w1")
        waitFor { adaCalls.state.value.isConnected }
        boCalls.join("c-general", "general", false, false, "w1")
        // Both sides are connected, and Ada sees Bo, before the screen is shown.
        waitFor { adaCalls.state.value.remoteCount == 1 && boCalls.state.value.isConnected }
        rule.setContent {
            val state by adaCalls.state.collectAsStateWithLifecycle()
            HuddleScreen(state, adaCalls)
        }

        rule.onNodeWithContentDescription("Share screen").performClick()
        // The system's capture consent, allowed: its result carries the projection grant.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent("grant"))
        waitFor { adaCalls.state.value.screenSharing }
        // Bo sees Ada's shared screen as a participant flag.
        waitFor { boCalls.state.value.participants.any { it.name == "Ada" && it.hasScreen } }

        rule.onNodeWithText("Stop sharing").performClick()
        // Stopping the share clears the flag for every participant Bo sees.
        waitFor { boCalls.state.value.participants.none { it.hasScreen } }
    }
}
