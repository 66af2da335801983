package com.fenraro.app.feature.auth

import com.fenraro.app.core.config.ServerConfig

/**
 * Aktions-Callbacks der Login-Screens.
 */
class LoginActions(
    val onEmailChange: (String) -> Unit = {},
    val onPasswordChange: (String) -> Unit = {},
    val onSubmit: () -> Unit = {},
    val onGoogle: () -> Unit = {},
    // Server-Auswahl
    val onToggleServerSettings: () -> Unit = {},
    val onSelectServer: (ServerConfig.Server) -> Unit = {},
    val onCustomDomainChange: (String) -> Unit = {},
    val onSaveCustomDomain: () -> Unit = {},
    // Registrieren
    val onDisplayNameChange: (String) -> Unit = {},
    val onToggleRegister: () -> Unit = {},
    val onRegister: () -> Unit = {},
    // Debug
    val onDebugLogin: () -> Unit = {},
)
