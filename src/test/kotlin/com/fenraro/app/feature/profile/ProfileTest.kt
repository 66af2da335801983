/*
 * Tests the profile page's flows by rendering ProfileScreen under Robolectric against a
 * StandInServer, with a signed-in user, a socket and a ProfileViewModel. The socket is connected
 * only in the status test, where the presence push is observed among the server's lobby events.
 * The e2e service is created lazily, so the keystore is installed only when a test or the devices
 * page asks for the current device id. Every test taps the UI and then polls server records or
 * view-model state with rule.await.
 */
package com.fenraro.app.feature.profile

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.app.feature.chat.e2e.LegacyE2EService
import com.fenraro.app.feature.chat.e2e.PrefsE2EKeyStore
import com.fenraro.app.feature.settings.ThemeManager
import com.fenraro.stub.StandInKeystore
import com.fenraro.stub.StandInServer
import com.fenraro.stub.profileData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile page: status (also announced on the socket), name and custom status, passkeys, devices, sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileTest {
    /**
     * A new compose rule and server for each test instance.
     */
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val me = SignedIn(server, scope, "ada@example.com", "Ada", keepAuth = true)
    /**
     * The socket is created but not connected; only the status test connects it.
     */
    private val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { me.store.accessToken }, { me.config.webSocketUrl }, { me.user.id }, scope)
    private val vm = ProfileViewModel(me.api, me.auth, socket, me.user)
    /**
     * Created on first use, which happens either when a test calls it directly or when the devices
     * page asks for the current device id.
     */
    private val e2e by lazy {
        StandInKeystore.install()
        LegacyE2EService(me.api, PrefsE2EKeyStore(ApplicationProvider.getApplicationContext()), "Test phone")
    }

    /**
     * disconnect runs even in tests that never connected.
     */
    @After fun tearDown() { socket.disconnect(); scope.cancel(); server.close() }

    private fun show() = rule.setContent {
        // The device-id lambda calls the lazy e2e service only when the devices page asks for it.
        ProfileScreen(vm, ThemeManager(com.fenraro.app.core.config.InMemoryKeyValueStore(), me.api, scope, { true }), me.api, { e2e.registeredDeviceId(me.user.id) }, onBack = {})
    }

    @Test
    fun statusGoesToTheServerAndOutOnTheSocket() {
        // The test waits until the lobby is joined before showing the page, so the status change
        // has a joined channel to be announced on.
        socket.connect()
        rule.await { server.sockets.any { StandInServer.LOBBY in it.joined } }
        show()
        // Tapping the row's label calls setStatus through the row's click handler.
        rule.onNodeWithText("Do Not Disturb").performClick()
        // The status is stored on the server's account under its wire value.
        rule.await { server.accounts.getValue(me.user.id).status == "dnd" }
        rule.await { server.lobbyEvents.any { it.second == "presence.update" } }
        // The third element of a lobby event is its payload; the status sits under data.
        val pushed = server.lobbyEvents.first { it.second == "presence.update" }.third
        assertEquals("dnd", pushed["data"]!!.jsonObject["status"]!!.jsonPrimitive.content)
        assertEquals(UserStatus.DND, vm.state.value.status)
    }

    @Test
    fun nameAndCustomStatusAreSavedAndSignOutEndsTheSession() {
        show()
        // The fields are found by their label text.
        rule.onNodeWithText("Display name").performTextReplacement("Ada L.")
        rule.onNodeWithText("Custom status").performTextReplacement("In the lab")
        // The column scrolls, so Save is scrolled into view before the click.
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Waits for either result so a failed save ends the wait, and the next line then asserts
        // it was not a failure.
        rule.await { vm.state.value.user.displayName == "Ada L." || vm.state.value.error != null }
        assertEquals(null, vm.state.value.error)
        assertEquals("Ada L.", server.accounts.getValue(me.user.id).displayName)
        // The custom status is stored in the server's profile data, apart from the account's
        // display name.
        assertEquals("In the lab", server.profileData.customStatus[me.user.id])
        assertEquals("In the lab", vm.state.value.user.customStatus)

        // Sign-out ends the session on the server as well as locally.
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.await { me.auth.state.value == SessionState.LoggedOut }
        assertEquals(0, server.liveSessions(me.user.id))
    }

    @Test
    fun passkeysAreListedAndDeleted() {
        // Two passkeys for this user; the test expects them listed in this order.
        server.profileData.addPasskey(me.user.id, "Laptop key")
        server.profileData.addPasskey(me.user.id, "Phone key")
        show()
        rule.onNodeWithText("Passkeys").performScrollTo().performClick()
        // Polls until the page has loaded the list.
        rule.await { rule.onAllNodes(androidx.compose.ui.test.hasText("Phone key")).fetchSemanticsNodes().isNotEmpty() }
        // Index 1 is the second row's Delete; the dialog that opens adds a third Delete, which is
        // index 2.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Delete"))[1].performClick()
        rule.onAllNodes(androidx.compose.ui.test.hasText("Delete"))[2].performClick() // the dialog's confirm
        // One passkey is left on the server, and it is the one that was not deleted.
        rule.await { server.profileData.passkeys.getValue(me.user.id).size == 1 }
        assertEquals("Laptop key", server.profileData.passkeys.getValue(me.user.id).single()["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun devicesAreListedAndRevoked() {
        // Registers this device with the server and returns its id.
        val phone = runBlocking { e2e.ensureDevice(me.user.id) }
        // A second device, with a name and a type.
        server.profileData.addDevice(me.user.id, "Work laptop", "desktop")
        show()
        rule.onNodeWithText("Devices & Encryption").performScrollTo().performClick()
        rule.await { rule.onAllNodes(androidx.compose.ui.test.hasText("Work laptop")).fetchSemanticsNodes().isNotEmpty() }
        // The phone this runs on is shown as this device, with no Revoke of its own.
        rule.onNodeWithText("This device").assertExists()
        // The current device shows under the name given to LegacyE2EService.
        rule.onNodeWithText("Test phone").assertExists()
        // Only one Revoke exists before the dialog, because the current device has none; index 1
        // afterwards is the dialog's confirm.
        rule.onNodeWithText("Revoke").performClick()
        rule.onAllNodes(androidx.compose.ui.test.hasText("Revoke"))[1].performClick()
        // Only the current device is left on the server.
        rule.await { server.profileData.devices.getValue(me.user.id).size == 1 }
        assertEquals(phone, server.profileData.devices.getValue(me.user.id).single()["id"]!!.jsonPrimitive.content)
        // The revoked row also leaves the list on screen.
        rule.await { rule.onAllNodes(androidx.compose.ui.test.hasText("Work laptop")).fetchSemanticsNodes().isEmpty() }
    }
}
