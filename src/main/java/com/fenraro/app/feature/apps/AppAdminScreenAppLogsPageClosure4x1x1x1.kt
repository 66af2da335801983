package com.fenraro.app.feature.apps

/** Reloads the logs with the default range. */
internal class AppAdminScreenAppLogsPageClosure4x1x1x1 : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        // No count is passed, so loadLogs uses its own default range.
        model.loadLogs()
    }
}
