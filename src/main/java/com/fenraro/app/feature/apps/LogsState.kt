package com.fenraro.app.feature.apps

// Recent-logs (tail) state for one app: the raw log buffer plus the live-filter text.
data class LogsState(
    val appId: String,
    val tail: Int = 200,
    val logs: String = "",
    val isLoading: Boolean = false,
    val query: String = "",        // live-filter text
) {
    // Log rows for the view: the raw buffer narrowed by `query` (see filterLogLines).
    val lines: List<String>
        get() = filterLogLines(logs, query)
}
