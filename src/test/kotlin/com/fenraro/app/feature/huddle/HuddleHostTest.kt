/*
 * Runs huddles through the whole app. MainActivity is launched with ActivityScenario on Ada's
 * workspace and driven through Compose test queries, while Bo calls from a second HuddleManager
 * with his own session, socket and scope. The tests follow the ring banner and permission gate,
 * the mini bar, picture-in-picture and its action buttons, and the call marker on a conversation.
 * Robolectric shadows grant permissions, deliver the permission result and turn on the PiP
 * feature.
 */
package com.fenraro.app.feature.huddle

import com.fenraro.app.AppLaunchTest
import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.fenraro.app.MainActivity
import androidx.compose.ui.test.onNodeWithText
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.stub.StandInCallRoom
import com.fenraro.stub.addMember
import com.fenraro.stub.huddles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Huddles around the app's content (MainActivity, with the stand-ins): the ring banner, the permission gate, the mini bar, picture-in-picture. */
@RunWith(RobolectricTestRunner::class)
class HuddleHostTest : AppLaunchTest() {
    /**
     * Bo's account and workspace membership are created while the test instance is constructed,
     * before any launch.
     */
    private val bo = server.addAccount("bo@example.com", "password1", "Bo").also { server.addMember(ws, it.id) }
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Bo's coroutines get their own scope, so tearDown can cancel them separately from the app's.
     */
    private val boScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * scenario can still be null if a test fails before launching.
     */
    @After fun tearDown() { scenario?.close(); boScope.cancel() }

    /** Ada signed in, the app launched on her workspace. */
    private fun launched(): MainActivity {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("the shell") { shows("Channels") }
        lateinit var activity: MainActivity
        // onActivity runs its block synchronously on the main thread, so activity is set before it
        // is returned.
        scenario!!.onActivity { activity = it }
        return activity
    }

    /** Bo's huddles, on another device: his own session, socket and call manager. */
    private fun boOnline(): HuddleManager {
        val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
        val store = InMemorySessionStore()
        val api = ApiClient({ config.apiBaseUrl }, store)
        // Bo logs in instead of registering because his account already exists.
        val user = runBlocking { AuthRepository(api, store, boScope).login("bo@example.com", "password1") }
        val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { store.accessToken }, { config.webSocketUrl }, { user.id }, boScope)
        socket.connect()
        // start() is called before returning, so the manager handles rings and state from the
        // moment it exists.
        return HuddleManager(api, socket, { StandInCallRoom(server.huddles.media) }, { user }, boScope, apiBaseUrl = { config.apiBaseUrl })
            .also { it.start() }
    }

    @Test
    fun aVideoRingIsJoinedFromTheBannerThroughThePermissionGateAndLeftFromTheMiniBar() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // allowed before, so not asked at start
        val activity = launched()
        // Ada's socket must have joined its topics before Bo starts the call that rings her.
        waitFor("Ada's socket") { server.sockets.any { it.userId == me.id && it.joined.size == 2 } }
        val boCalls = boOnline()
        waitFor("Bo's socket") { server.sockets.any { it.userId == bo.id && it.joined.size == 2 } }
        // Arguments: not direct, with video, in Ada's workspace, so Ada gets a video ring.
        boCalls.join(general, "general", false, true, ws)

        waitFor("the ring banner") { shows("Decline") }
        rule.onNodeWithContentDescription("Join video call").performClick()
        // The gate asks for the microphone, the camera and Bluetooth (API 31+); the user allows.
        waitFor("the permission request") { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true }
        val ask = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        // The shadow grants the permissions, but the result still has to be delivered by hand. The
        // array of zeros matches PackageManager.PERMISSION_GRANTED, which is 0, for every
        // requested permission.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        // This is Ada's call manager from the app's container.
        val calls = app.container.huddles
        waitFor("the call with Bo") { calls.state.value.isConnected && boCalls.state.value.remoteCount == 1 }
        // Ada joined through the video button, so Bo sees her camera.
        waitFor("Ada's camera, seen by Bo") { boCalls.state.value.participants.any { it.name == "Ada" && it.hasCamera } }

        rule.onNodeWithText("⌄ Minimize").performClick()
        waitFor("the mini bar") { shows("Return to huddle") }
        rule.onNodeWithText("Leave").performClick()
        // Leaving from the mini bar clears Ada's channel, and Bo then sees no remote participants.
        waitFor("the call left") { calls.state.value.channelId == null && boCalls.state.value.remoteCount == 0 }
    }

    @Test
    fun aRunningCallGoesToPictureInPictureWithActionsThatReachTheCall() {
        // Without this feature flag the app would not offer picture-in-picture.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // A thread-safe list, because the recorder may be called on a different thread from the
        // test's polling.
        val pushed = CopyOnWriteArrayList<PipParamsSpec>()
        // huddlePip must exist on the launched activity; its recorder is replaced to capture every
        // PiP params spec the activity pushes.
        launched().huddlePip!!.recorder = { spec -> pushed += spec }

        val calls = app.container.huddles
        calls.join(general, "general", false, false, ws)
        // The wait also requires the microphone to be on, because the first button's title depends
        // on it.
        waitFor("the call") { calls.state.value.isConnected && calls.state.value.micEnabled }
        // While the call runs, leaving the app enters PiP by itself (auto-enter, API 31+), offering the call's actions.
        waitFor("the call's PiP params") { pushed.lastOrNull()?.autoEnter == true }
        // Button titles follow the call state: the mic is on so the first reads "Mute", and the
        // camera is off so the second reads "Turn camera on".
        assertEquals(listOf("Mute", "Turn camera on", "Leave call"), pushed.last().buttons.map { it.title })

        rule.onNodeWithContentDescription("Picture-in-picture").performClick()
        scenario!!.onActivity { assertTrue(it.isInPictureInPictureMode) }
        assertTrue(pushed.last().entering)
        // The buttons appear in PipAction's declaration order.
        assertEquals(PipAction.entries, pushed.last().buttons.map { it.action })

        // The system sends the Mute action's broadcast when it is tapped in the PiP window.
        val intent = Intent(PipAction.MIC.intentAction).setClassName(app, HuddlePipActionReceiver::class.java.name).setPackage(app.packageName)
        // FLAG_NO_CREATE returns null unless an equal PendingIntent already exists. This lookup,
        // with the same request code and intent, therefore also proves the app registered the Mute
        // action.
        val mute = PendingIntent.getBroadcast(app, 4900 + PipAction.MIC.ordinal, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        mute!!.send()
        waitFor("the microphone muted") { !calls.state.value.micEnabled }
        // Once muted, the pushed params re-title the first button "Unmute".
        waitFor("the Unmute action") { pushed.last().buttons.first().title == "Unmute" }
    }

    @Test
    fun aLiveHuddleMarksTheConversationsCallButtonUntilItEnds() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launched()
        val boCalls = boOnline()
        waitFor("Bo's socket") { server.sockets.any { it.userId == bo.id && it.joined.size == 2 } }
        boCalls.join(general, "general", false, false, ws)
        waitFor("the ring banner") { shows("Decline") }
        // Declining only dismisses the ring, so Bo's huddle stays live for the marker check.
        rule.onNodeWithText("Decline").performClick()
        rule.onNodeWithText("Channels").performClick()
        waitFor("the channel list") { shows("general") }
        rule.onNodeWithText("general").performClick()
        // onAllNodes with isNotEmpty waits for the marker without failing while it is still
        // missing.
        waitFor("the call-active marker") { rule.onAllNodes(hasContentDescription("Join the huddle")).fetchSemanticsNodes().isNotEmpty() }
        boCalls.leave()
        // When the huddle ends, the button returns to the start label.
        waitFor("the marker gone") { rule.onAllNodes(hasContentDescription("Start a huddle")).fetchSemanticsNodes().isNotEmpty() }
    }
}
