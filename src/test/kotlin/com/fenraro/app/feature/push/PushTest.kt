/*
 * Tests push logic without any UI: PushTokenRegistrar registers and removes the device token
 * through a StandInPushProvider, NzeroActions performs a notification's Reply and Mark read, and
 * PushPayload.decide chooses which data messages become notifications. One SignedIn account on a
 * fresh StandInServer backs every test. The scope is cancelled and the server closed after each
 * test.
 */
package com.fenraro.app.feature.push

import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.feature.intents.NzeroActions
import com.fenraro.app.feature.profile.SignedIn
import com.fenraro.stub.StandInPushProvider
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.chat
import com.fenraro.stub.profileData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Push token registration, the notification's Reply and Mark read, and which messages become notifications. */
class PushTest {
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val me = SignedIn(server, scope, "ada@example.com")

    @After fun tearDown() { scope.cancel(); server.close() }

    @Test
    fun theTokenRegistersAfterSignInAndIsRemovedOnSignOut() = runBlocking {
        val provider = StandInPushProvider(server)
        // sleep is a no-op here, so any wait inside the registrar costs no test time.
        val registrar = PushTokenRegistrar(me.api, provider, { "Pixel" }, sleep = {})
        registrar.refresh(permissionGranted = true)
        val token = provider.token!!
        // The expected state holds the permission flag, the token, the registered flag and a
        // status text.
        assertEquals(PushRegistrationState(true, token, true, "Token registered with server"), registrar.state.value)
        assertEquals(me.user.id to "Pixel", server.profileData.pushTokens[token])

        registrar.refresh(permissionGranted = true) // already registered: nothing is sent again
        // Only one registration POST is recorded across both refresh calls.
        assertEquals(1, server.requests.count { it == "POST /api/v1/notifications/push-token" })

        // Unregistering removes the token on the server and clears it in the provider.
        registrar.unregister()
        assertTrue(server.profileData.pushTokens.isEmpty())
        assertNull(provider.token)
        assertEquals(false, registrar.state.value.registered)
    }

    @Test
    fun withoutPermissionNoTokenIsRegistered() = runBlocking {
        val registrar = PushTokenRegistrar(me.api, StandInPushProvider(server), { "Pixel" })
        registrar.refresh(permissionGranted = false)
        assertEquals("Notification permission not granted", registrar.state.value.status)
        assertTrue(server.profileData.pushTokens.isEmpty())
    }

    @Test
    fun replyAndMarkReadFromANotification() = runBlocking {
        val channel = server.addChannel(server.addWorkspace("Acme", me.user.id), "general", me.user.id)
        // NzeroActions gets the API, a key-value store, a check that returns true and the current
        // user id.
        val actions = NzeroActions(me.api, InMemoryKeyValueStore(), { true }, { me.user.id })
        assertEquals(NzeroResult.Success, actions.reply(channel, " On my way "))
        // The reply " On my way " is trimmed to "On my way" before it is sent.
        assertEquals("On my way", server.chat.messages.values.flatten().single().content)
        assertEquals(NzeroResult.Success, actions.markRead(channel))
        // Read marks are keyed by user and channel, so exactly one mark is expected.
        assertEquals(setOf(me.user.id to channel), server.chat.readMarks.keys)
        // A channel the server does not know fails, and the notification stays.
        assertTrue(actions.markRead("00000000-0000-0000-0000-000000000000") is NzeroResult.Failure)
    }

    @Test
    fun aMessageForTheConversationOnScreenOrAnotherAccountShowsNothing() {
        val channel = "2f1c6a52-6a0e-4f57-9d3e-1d3b0a8c9e11"
        val data = mapOf("type" to "direct_message", "channel_id" to channel, "title" to "Bo", "body" to "Hi", "recipient_id" to "me")
        // decide returns the payload to show, or null when nothing should be shown.
        val shown = PushPayload.decide(data, signedIn = true, signedInDid = "me", viewedChannelId = null, appInForeground = true)
        // The payload keeps the type, channel, title and body, with null in the third field.
        assertEquals(PushPayload("direct_message", channel, null, "Bo", "Hi"), shown)
        assertEquals(NotificationChannelKind.MESSAGES, shown!!.kind)
        // The same conversation open in the foreground yields null.
        assertNull(PushPayload.decide(data, true, "me", viewedChannelId = channel, appInForeground = true))
        // In the background the same conversation still notifies.
        assertEquals(shown, PushPayload.decide(data, true, "me", viewedChannelId = channel, appInForeground = false))
        // A push addressed to a different user is dropped.
        assertNull(PushPayload.decide(data, true, "someone-else", null, false))
        // When signed out, nothing is shown.
        assertNull(PushPayload.decide(data, signedIn = false, signedInDid = null, viewedChannelId = null, appInForeground = false))
    }
}
