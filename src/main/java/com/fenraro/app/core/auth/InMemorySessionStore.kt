/*
 * Holds session fields only in process memory; @Volatile makes each write visible across threads.
 */
package com.fenraro.app.core.auth

class InMemorySessionStore : SessionStore {
    @Volatile override var accessToken: String? = null
    @Volatile override var refreshToken: String? = null
    @Volatile override var matrixCredentials: MatrixCredentials? = null
    @Volatile override var cachedUser: User? = null
}
