package com.fenraro.app.core.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface SessionStore {
    var accessToken: String?
    var refreshToken: String?
    var matrixCredentials: MatrixCredentials?
    var cachedUser: User?

    /** Emits when the stored session is invalidated. Default emits nothing. */
    val invalidated: Flow<Unit>
        get() = emptyFlow()

    fun hasAccessToken(): Boolean = accessToken != null

    /** Stores the given tokens; Matrix credentials are only replaced when present. */
    fun saveTokens(tokens: AuthTokens) {
        accessToken = tokens.accessToken
        refreshToken = tokens.refreshToken
        tokens.matrix?.let { matrixCredentials = it }
    }

    fun clear() {
        accessToken = null
        refreshToken = null
        matrixCredentials = null
        cachedUser = null
    }
}
