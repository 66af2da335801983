/*
 * Tests push handling on top of AppLaunchTest, which supplies the app, the server, signIn, waitFor
 * and shows. deliver creates the messaging service as the platform would and hands it a
 * channel-message data bundle. The shadow NotificationManager then reveals what was posted. The
 * first test taps that notification, waits until the conversation is on screen and checks that a
 * second push stays silent. The second test denies the notification permission and checks that a
 * second launch does not ask again.
 */
package com.fenraro.app.feature.push

import com.fenraro.app.AppLaunchTest
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import com.fenraro.app.MainActivity
import com.fenraro.stub.profileData
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push handed to NzeroMessagingService as FCM would, its tap through MainActivity, and the permission prompt. */
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest : AppLaunchTest() {
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)
    /**
     * Every scenario launched is kept in this list, so tearDown closes them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun tearDown() { scenarios.forEach { it.close() } }

    /** FCM's delivery: the service is created and handed the data message (a bundle, as it arrives). */
    private fun deliver() {
        val service = Robolectric.buildService(NzeroMessagingService::class.java).create().get()
        // These keys are the data fields the service reads; recipient_id matches the signed-in
        // user.
        service.onMessageReceived(
            RemoteMessage(bundleOf("type" to "channel_message", "channel_id" to general, "title" to "#general", "body" to "Bo: ship it?", "recipient_id" to me.id)),
        )
    }

    @Test
    fun aPushNotifiesItsTapOpensTheConversationAndOnScreenItStaysQuiet() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        signIn()
        deliver()
        val shown = notifications.allNotifications.single()
        assertEquals("Bo: ship it?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The tap starts what the notification's PendingIntent holds.
        scenarios += ActivityScenario.launch(shadowOf(shown.contentIntent).savedIntent)
        // Launching the intent saved in the PendingIntent stands in for the tap and should open
        // the conversation.
        waitFor("the conversation") { shows("Message # general") }
        // The conversation must count as viewed in the foreground before the second push arrives.
        waitFor("the foreground") { app.container.inForeground && app.container.push.viewedChannelId == general }
        // The first notification is cleared, so the count below reflects only the second delivery.
        manager.cancelAll()
        deliver()
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun thePermissionIsAskedOncePerAccount() {
        signIn()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        // lastRequestedPermission can only be read on the main thread, so it is read inside
        // onActivity and polled until the prompt appears.
        waitFor("the prompt") { var asked = false; scenarios[0].onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
        scenarios[0].onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The prompt is answered with a denial.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        scenarios[0].close()

        // Still not granted, yet the next start does not ask again (and registers nothing).
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        waitFor("the shell") { shows("Channels") }
        // The second launch asks for nothing.
        scenarios[1].onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        // No push token reaches the server while the permission is missing.
        assertTrue(server.profileData.pushTokens.isEmpty())
    }
}
