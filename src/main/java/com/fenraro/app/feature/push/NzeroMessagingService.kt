/*
 * Forwards Firebase token refreshes and incoming push payloads to the application's push
 * controller, first adding any notification title and body to the data map.
 */
package com.fenraro.app.feature.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenraro.app.app.NzeroApplication

class NzeroMessagingService : FirebaseMessagingService() {
    /**
     * A getter, so the controller is looked up from the application container on each access; the
     * cast requires the application to be an NzeroApplication.
     */
    private val push: PushController
        get() = (application as NzeroApplication).container.push

    override fun onNewToken(token: String) {
        push.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Works on a copy so the notification fields can be added without modifying the received
        // message's data.
        val merged = HashMap(message.data)
        // Fold the notification block's title/body into the data map without overwriting data keys.
        message.notification?.let { notification ->
            notification.title?.let { merged.putIfAbsent("title", it) }
            notification.body?.let { merged.putIfAbsent("body", it) }
        }
        push.onMessage(merged)
    }
}
