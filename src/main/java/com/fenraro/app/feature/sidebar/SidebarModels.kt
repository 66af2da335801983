package com.fenraro.app.feature.sidebar

/** Status indicator tone: running = ok, pending/pulling = warn, errored = danger, else muted. */
fun appStatusTone(status: String): AppStatusTone = when (status) {
    "running" -> AppStatusTone.OK
    "pending", "pulling" -> AppStatusTone.WARN
    "errored" -> AppStatusTone.DANGER
    else -> AppStatusTone.MUTED
}
