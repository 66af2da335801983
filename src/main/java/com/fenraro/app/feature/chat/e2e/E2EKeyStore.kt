package com.fenraro.app.feature.chat.e2e

/** Tiny key-value persistence for the E2E keys. */
interface E2EKeyStore {
    /**
     * Nullable, so implementations can report a key that has no stored value.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
