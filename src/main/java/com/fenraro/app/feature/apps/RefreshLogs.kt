package com.fenraro.app.feature.apps

/** Reloads the logs with the default range. */
internal class RefreshLogs : suspend (AppsViewModel) -> Unit {
    /**
     * Unlike ReloadLogsWithCount, this passes no line count to loadLogs.
     */
    override suspend fun invoke(model: AppsViewModel) {
        // No count is passed, so loadLogs uses its own default range.
        model.loadLogs()
    }
}
