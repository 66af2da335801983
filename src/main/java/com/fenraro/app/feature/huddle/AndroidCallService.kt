package com.fenraro.app.feature.huddle

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class AndroidCallService(private val context: Context) : CallServiceController {
    private var started = false

    override fun start() {
        // A null result from foregroundTypes means the service cannot run in the foreground, so
        // nothing starts and started stays false.
        HuddleCallService.foregroundTypes(context, withVideo = false) ?: return
        // Recorded only when startForegroundService returns without throwing, so stop sends
        // nothing after a failed start.
        started = runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, HuddleCallService::class.java),
            )
        }.isSuccess
    }

    override fun stop() {
        if (!started) return
        // Cleared before sending, so a repeated stop is a no-op.
        started = false
        val intent = Intent(context, HuddleCallService::class.java)
            .setAction("com.fenraro.app.huddle.STOP")
        // Deliver the stop action to the service; if that fails, stop it directly.
        runCatching { context.startService(intent) }
            .onFailure { context.stopService(intent) }
    }
}

/**
 * Keeps a call alive while the app is in the background: a foreground service with the ongoing-call
 * notification, whose tap brings the call screen back (`OPEN_CALL` to MainActivity) and whose
 * Leave action ends the call. What it does per command is decided by [CallServiceLifecycle].
 */
class HuddleCallService : android.app.Service() {
    private val lifecycle = CallServiceLifecycle()

    override fun onBind(intent: Intent?): android.os.IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = (applicationContext as? com.fenraro.app.app.NzeroApplication)?.container?.huddles
        val state = manager?.state?.value
        val plan = lifecycle.onCommand(intent?.action, state?.inCall == true)
        if (plan.promote) {
            val ok = runCatching { promote(state) }.isSuccess
            if (lifecycle.afterPromote(ok)) { stopSelf(); return START_NOT_STICKY }
        }
        if (plan.leave) manager?.leave()
        if (plan.stop) {
            androidx.core.app.ServiceCompat.stopForeground(this, androidx.core.app.ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun promote(state: HuddleState?) {
        val nm = getSystemService(android.app.NotificationManager::class.java)!!
        if (android.os.Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            android.app.NotificationChannel(CHANNEL_ID, "Ongoing calls", android.app.NotificationManager.IMPORTANCE_LOW),
        )
        val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        val open = Intent(OPEN_CALL).setClassName(this, "com.fenraro.app.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val leave = Intent(this, HuddleCallService::class.java).setAction(LEAVE)
        val notification = androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(state?.channelLabel?.let { "Huddle in $it" } ?: "Huddle in progress")
            .setContentText(if (state?.micEnabled == true) "Microphone on" else "Microphone off")
            .setOngoing(true)
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
            .setContentIntent(android.app.PendingIntent.getActivity(this, 0, open, flags))
            .addAction(0, "Leave", android.app.PendingIntent.getService(this, 1, leave, flags))
            .build()
        val types = foregroundTypes(this, state?.cameraEnabled == true) ?: 0
        androidx.core.app.ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, types)
    }

    companion object {
        const val OPEN_CALL = "com.fenraro.app.huddle.OPEN_CALL"
        const val LEAVE = "com.fenraro.app.huddle.LEAVE"
        private const val CHANNEL_ID = "huddle_call"
        private const val NOTIFICATION_ID = 4800

        /**
         * The foreground service types a call may claim: the microphone, and the camera for a
         * video call, each only while its permission is granted. Null when the microphone
         * permission is missing, since a call service without it may not start.
         */
        fun foregroundTypes(context: Context, withVideo: Boolean): Int? {
            fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted(android.Manifest.permission.RECORD_AUDIO)) return null
            var types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (withVideo && granted(android.Manifest.permission.CAMERA)) {
                types = types or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            return types
        }
    }
}
