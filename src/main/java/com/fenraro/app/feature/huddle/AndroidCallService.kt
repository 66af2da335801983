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
