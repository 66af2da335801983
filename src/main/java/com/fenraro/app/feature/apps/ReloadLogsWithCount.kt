package com.fenraro.app.feature.apps

/** Reloads the logs for the given line count. */
internal class ReloadLogsWithCount(private val n: Int) : suspend (AppsViewModel) -> Unit {
    /**
     * n is captured at construction, so each count needs its own instance.
     */
    override suspend fun invoke(model: AppsViewModel) {
        // n is passed through unchecked, so loadLogs handles zero or negative counts.
        model.loadLogs(n)
    }
}
