/*
 * Holds the login and registration screen's form fields, loading flags and errors as one immutable
 * value, with getters that derive the matched predefined server and whether each form may be
 * submitted.
 */
package com.fenraro.app.feature.auth

import com.fenraro.app.core.config.ServerConfig

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val serverDomain: String = "",
    val showServerSettings: Boolean = false,
    val customDomain: String = "",
    val domainError: String? = null,
    val isOAuthLoading: Boolean = false,
    val browserUrl: String? = null,
    val isRegisterMode: Boolean = false,
    val displayName: String = "",
    val debugQuickLoginAvailable: Boolean = false,
) {
    /**
     * Null when serverDomain matches no predefined server, such as a custom domain or the empty default.
     */
    val selectedServerId: String?
        get() = ServerConfig.PREDEFINED_SERVERS.find { it.domain == serverDomain }?.id

    /**
     * Login needs a non-blank email and a password of at least six characters, so a five-character
     * password fails.
     */
    val isFormValid: Boolean
        get() = email.isNotBlank() && password.length >= 6

    val isRegisterFormValid: Boolean
        get() =
            email.isNotBlank() &&
                displayName.isNotBlank() &&
                password.length >= MIN_REGISTER_PASSWORD

    companion object {
        /**
         * Registration requires eight characters, so a seven-character password that passes
         * isFormValid still fails isRegisterFormValid.
         */
        const val MIN_REGISTER_PASSWORD = 8
    }
}
