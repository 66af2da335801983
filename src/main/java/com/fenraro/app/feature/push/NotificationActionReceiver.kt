package com.fenraro.app.feature.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.fenraro.app.app.NzeroApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles notification buttons: Reply (RemoteInput) and Mark read.
 *
 * Reply must NOT open the app — that is the whole point of a quick reply. The
 * receiver posts the typed text through the app's push actions and, on success,
 * cancels the notification. On failure the notification stays.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val channelId = intent.getStringExtra(NotificationActionReceiver.EXTRA_CHANNEL_ID)
        // Null when the Intent carries no RemoteInput results, as for Mark read.
        val replyText = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(NotificationActionReceiver.KEY_REPLY_TEXT)
        val action = NotificationAction.parse(intent.action, channelId, replyText) ?: return

        // Without the app container there is nothing to act with, so the broadcast is dropped
        // before goAsync is called.
        val container = (context.applicationContext as? NzeroApplication)?.container ?: return
        val actions = container.push.actions
        val presenter = container.push.presenter

        // Must be called before launching; once onReceive returns without it, the process may be
        // killed mid-request.
        val pending = goAsync()
        // Runs on IO because reply and markRead hit the network; the SupervisorJob keeps one
        // failed action from cancelling later ones.
        scope.launch {
            try {
                when (action) {
                    is NotificationAction.Reply -> {
                        // Defensive: parse already refuses over-length, but never trust that here.
                        if (action.text.length <= NotificationAction.MAX_REPLY) {
                            when (actions.reply(action.channelId, action.text)) {
                                is NzeroResult.Success -> presenter.dismiss(action.channelId)
                                // Leave the notification in place so the user can retry.
                                is NzeroResult.Failure -> Unit
                            }
                        }
                    }
                    is NotificationAction.MarkRead -> {
                        // Only a successful mark-read dismisses; on failure the notification
                        // stays, as with a failed reply.
                        when (actions.markRead(action.channelId)) {
                            is NzeroResult.Success -> presenter.dismiss(action.channelId)
                            is NzeroResult.Failure -> Unit
                        }
                    }
                    // Too long to send and must not go over the wire. Keep the notification and
                    // tell the user — discarding their reply in silence is the wrong behaviour.
                    is NotificationAction.ReplyTooLong -> {
                        // The title extra may be absent, in which case an empty title is passed.
                        presenter.showFailure(
                            action.channelId,
                            intent.getStringExtra(NotificationActionReceiver.EXTRA_TITLE).orEmpty(),
                            "Message is too long to reply inline",
                        )
                    }
                }
            } finally {
                // In finally so the broadcast is released even when an action throws; skipping it
                // would hold the receiver until the system times it out.
                pending.finish()
            }
        }
    }

    companion object {
        /**
         * These keys and action strings must match the values set when the notification Intents
         * are built, or parse returns null.
         */
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_TITLE = "title"
        // Carries the notification type through the Intent round-trip.
        const val EXTRA_TYPE = "notification_type"
        const val KEY_REPLY_TEXT = "reply_text"
        const val ACTION_REPLY = "com.fenraro.app.action.NOTIFICATION_REPLY"
        const val ACTION_MARK_READ = "com.fenraro.app.action.NOTIFICATION_MARK_READ"

        // One scope per process; goAsync() keeps the receiver alive until the
        // coroutine finishes.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
