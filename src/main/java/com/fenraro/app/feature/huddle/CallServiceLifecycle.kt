package com.fenraro.app.feature.huddle

/* Pure foreground-service control flow for the call service — no android types.
 * Tracks whether the service has been promoted to the foreground and decides, per command,
 * whether to promote, stop and/or leave the call. */
class CallServiceLifecycle {
    /**
     * Never reset to false, so once promoted the service skips promotion on later stop commands.
     */
    var promoted = false
        private set

    /* What the service should do for a given command. `promote` → call startForeground();
     * `stop` → stop the service; `leave` → end the call. */
    data class Plan(val promote: Boolean, val stop: Boolean, val leave: Boolean = false)

    /* `inCall` = whether the room currently holds a call.
     * LEAVE promotes if needed, stops and leaves. STOP promotes if needed and stops.
     * Any other command promotes while a call is present; without a call it promotes if needed
     * and stops. */
    fun onCommand(action: String?, inCall: Boolean): Plan = when (action) {
        "com.fenraro.app.huddle.LEAVE" -> Plan(promote = !promoted, stop = true, leave = true)
        "com.fenraro.app.huddle.STOP" -> Plan(promote = !promoted, stop = true)
        else -> if (inCall) Plan(promote = true, stop = false)
        else Plan(promote = !promoted, stop = true)
    }

    /* Record the foreground promotion. Returns true only when promotion failed and the service
     * has never reached the foreground, in which case the caller should stop the service. */
    fun afterPromote(ok: Boolean): Boolean {
        if (ok) promoted = true
        // A failure after an earlier success returns false, so a running foreground service is
        // never stopped by a later failed promotion.
        return !ok && !promoted
    }
}
