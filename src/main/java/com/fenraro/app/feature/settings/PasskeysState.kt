/*
 * Passkey list, loading flag and optional error message, all defaulting to empty, false and null.
 */
package com.fenraro.app.feature.settings

data class PasskeysState(
    val passkeys: List<PasskeyCredential> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
