/*
 * A session is loading, logged out, or logged in as a user, possibly offline.
 */
package com.fenraro.app.core.auth

sealed interface SessionState {
    data object Loading : SessionState
    data object LoggedOut : SessionState
    data class LoggedIn(val user: User, val offline: Boolean = false) : SessionState
}
