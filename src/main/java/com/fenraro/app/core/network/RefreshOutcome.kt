package com.fenraro.app.core.network

/** Outcome of a token refresh. */
sealed interface RefreshOutcome {
    data object Refreshed : RefreshOutcome
    data object SessionEnded : RefreshOutcome
    data class Failed(val error: ApiException) : RefreshOutcome
}
