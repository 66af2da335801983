/*
 * Checks that links and notification taps resolve to AppRoute.Conversation, and that the nonce
 * carried in a notification intent decides whether the route may ask to join a call. JUnit builds
 * a new instance for each test, so each test gets its own StandInServer, coroutine scope and
 * signed-in user, with one workspace and one channel. The first test follows AppNavigator from a
 * URI through resolve, takeDestination and consumeScrollTarget until nothing is pending. The
 * second posts push data through PushController, reads the posted notification back through
 * Robolectric shadows, and feeds its tap intent to DeepLinks.fromIntent with a matching nonce, a
 * foreign nonce and no nonce.
 */
package com.fenraro.app.feature.intents

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.feature.profile.SignedIn
import com.fenraro.app.feature.push.NotificationRouter
import com.fenraro.app.feature.push.PushController
import com.fenraro.stub.StandInPushProvider
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.seedMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Links and notification taps open their conversation; a forged nonce is ignored. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer().start()
    /**
     * With a SupervisorJob, one failing child does not cancel the others launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val me = SignedIn(server, scope, "ada@example.com")
    private val ws = server.addWorkspace("Acme", me.user.id)
    private val channel = server.addChannel(ws, "general", me.user.id)

    /**
     * The scope is cancelled before the server closes, so coroutines on it are stopped first.
     */
    @After fun tearDown() { scope.cancel(); server.close() }

    @Test
    fun aLinkOpensItsConversationThroughTheNavigator() = runBlocking {
        val navigator = AppNavigator(NotificationRouter.create(me.api))
        val messageId = server.seedMessage(channel, me.user.id, "hello")
        // The URI carries both the channel and the message id; a true result means the navigator
        // stored a pending route.
        assertEquals(true, navigator.submitUri("n0://channel/${channel}/message/$messageId"))
        // The cast fails the test if the pending route is anything other than a Conversation.
        val route = navigator.pending.value as AppRoute.Conversation
        // Another workspace is current: the navigator hands back the one to switch to.
        assertEquals(ws, navigator.resolve(route, emptyList(), currentWorkspaceId = "elsewhere")?.id)
        // Taking the destination for the workspace that resolve handed back yields the linked
        // channel.
        assertEquals(channel, navigator.takeDestination(ws)!!.channel.id)
        // The scroll target is the seeded message, and taking it together with the destination
        // leaves nothing pending.
        assertEquals(messageId, navigator.consumeScrollTarget(channel))
        assertNull(navigator.pending.value)
    }

    @Test
    fun aNotificationTapOpensTheConversationAndAForgedNonceIsIgnored() {
        // Granting POST_NOTIFICATIONS lets PushController post under Robolectric.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val actions = NzeroActions(me.api, InMemoryKeyValueStore(), { true }, { me.user.id })
        // The last lambda supplies "nonce-1", the same nonce the tap intent is checked against
        // below.
        val push = PushController(app, me.api, StandInPushProvider(server), actions, scope, { true }, { me.user.id }, { true }, { "nonce-1" })
        val data = mapOf("type" to "huddle_call", "channel_id" to channel, "title" to "Bo", "body" to "is calling")
        push.viewedChannelId = channel
        push.onMessage(data) // on screen: no notification
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // While the channel is being viewed, the same push posts nothing.
        assertEquals(0, notifications.allNotifications.size)
        push.viewedChannelId = null
        push.onMessage(data)
        // single() fails if the cleared view led to zero notifications or to more than one.
        val shown = notifications.allNotifications.single()
        // A huddle_call push offers exactly these two actions, in this order.
        assertEquals(listOf("Reply", "Mark read"), shown.actions.map { it.title.toString() })

        // savedIntent is the intent wrapped by the PendingIntent, which is what a tap would
        // deliver.
        val tap = shadowOf(shown.contentIntent).savedIntent
        // With the matching nonce, the huddle_call type yields a conversation with no message id
        // and huddleCall set.
        assertEquals(AppRoute.Conversation(channel, null, huddleCall = true), DeepLinks.fromIntent(tap, "nonce-1"))
        // A copy checked against a different nonce is rejected outright: the result is null, not a
        // plain route.
        assertNull(DeepLinks.fromIntent(Intent(tap), "another-install"))
        // Without any nonce a link may open the conversation, but never ask to join a call.
        val plain = Intent(tap).apply { removeExtra(DeepLinks.EXTRA_NONCE) }
        assertEquals(AppRoute.Conversation(channel), DeepLinks.fromIntent(plain, "nonce-1"))
    }
}
