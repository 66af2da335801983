package com.fenraro.app.feature.push

/**
 * The fallback provider used when push is not available.
 *
 * Returns no token and never reports itself available.
 */
object NoPushProvider : PushProvider {
    /**
     * Reports the same platform as the real provider, so callers need not branch on which one is
     * in use.
     */
    override val platform = "android"
    override val isAvailable = false
    override suspend fun fetchToken(): String? = null
    override suspend fun deleteToken() = Unit
}
