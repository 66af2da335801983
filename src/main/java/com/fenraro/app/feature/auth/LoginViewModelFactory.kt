/*
 * Builds a LoginViewModel from the injected repository and server config, plus debug credentials
 * taken from the build.
 */
package com.fenraro.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.config.ServerConfig

class LoginViewModelFactory internal constructor(
    private val auth: AuthRepository,
    private val serverConfig: ServerConfig
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, and each call returns a new LoginViewModel.
        return LoginViewModel(auth, serverConfig, LoginViewModel.debugCredentialsFromBuild()) as T
    }
}
