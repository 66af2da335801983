package com.fenraro.app.feature.apps

// Routable-paths state for one app.
data class RoutesState(
    val appId: String,
    val paths: List<String> = emptyList(),
    val isLoading: Boolean = false,
) {
    // True when one of the entries is a whole-app route.
    val exposesWholeApp: Boolean get() = paths.any { isWholeAppRoute(it) }

    companion object {
        // True when the trimmed path is empty while the original path is not blank.
        fun isWholeAppRoute(path: String): Boolean =
            path.trim().trimEnd('*').trimEnd('/').isEmpty() && !path.isBlank()
    }
}
