package com.fenraro.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.OAuthCallbackException
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LoginViewModel(
    private val auth: AuthRepository,
    private val serverConfig: ServerConfig,
    debugCredentials: Pair<String, String>? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(
        LoginUiState(
            serverDomain = serverConfig.domain,
            debugQuickLoginAvailable = debugCredentials != null,
        ),
    )
    val state: StateFlow<LoginUiState> = _state.asStateFlow()
    /**
     * Kept so debugLogin can fill the form; the constructor only records whether it exists in the
     * initial state.
     */
    private val debugCredentials = debugCredentials

    /** True while an OAuth callback is being completed, so [onReturnedFromBrowser] leaves the loading
     *  state alone. */
    @Volatile
    private var completingOAuth = false

    fun googleLogin() {
        val current = _state.value
        // A password sign-in or an OAuth flow already in flight blocks a second Google start, so
        // only one sign-in runs at a time.
        if (current.isLoading || current.isOAuthLoading) return
        // Build the sign-in URL here; the UI opens it and reports back via onBrowserOpened/onBrowserFailed.
        val url = auth.beginGoogleSignIn(serverConfig.apiBaseUrl)
        // browserUrl acts as a one-shot event: the UI opens it, then clears it through
        // onBrowserOpened or onBrowserFailed.
        _state.update { it.copy(isOAuthLoading = true, errorMessage = null, browserUrl = url) }
    }

    /** The UI launched [LoginUiState.browserUrl]; clear it. */
    fun onBrowserOpened() {
        _state.update { it.copy(browserUrl = null) }
    }

    /** Launching the URL failed — surface an error instead of leaving the button spinning. */
    fun onBrowserFailed() {
        _state.update { it.copy(browserUrl = null, isOAuthLoading = false, errorMessage = "Couldn't open a browser for Google sign-in.") }
    }

    /** The user came back from the browser. Stops the OAuth spinner so the button can be tapped again. */
    fun onReturnedFromBrowser() {
        val current = _state.value
        // Leave the state alone while the URL hasn't been opened yet or a callback is being completed.
        if (current.browserUrl != null || completingOAuth) return
        _state.update { it.copy(isOAuthLoading = false) }
    }

    /** Complete an in-progress Google sign-in from its deep link. */
    fun handleOAuthCallback(uri: String) {
        // Mark the sign-in as in flight before launching the completion.
        completingOAuth = true
        _state.update { it.copy(isOAuthLoading = true, errorMessage = null) }
        viewModelScope.launch { completeOAuth(uri) }
    }

    internal suspend fun completeOAuth(uri: String) {
        // Set the flag before anything that can throw; the finally always clears it.
        completingOAuth = true
        val message =
            try {
                auth.completeGoogleSignIn(uri)
                null
            } catch (e: ApiException) {
                errorMessage(e)
            } catch (e: OAuthCallbackException) {
                e.message
            } finally {
                // Clearing the flag here, before the state update, lets a later
                // onReturnedFromBrowser stop the spinner again; the finally also clears it when
                // completeGoogleSignIn throws something neither catch handles.
                completingOAuth = false
            }
        _state.update { it.copy(isOAuthLoading = false, errorMessage = message) }
    }

    fun toggleServerSettings() {
        _state.update { it.copy(showServerSettings = !it.showServerSettings) }
    }

    fun onCustomDomainChange(value: String) {
        // Editing the field clears any earlier rejection message until the next save attempt.
        _state.update { it.copy(customDomain = value, domainError = null) }
    }

    /** Switch to [server] and clear the typed domain so the UI shows the change. */
    fun selectServer(server: ServerConfig.Server) {
        // Switching servers while a request runs would leave that request's result paired with a
        // different domain in the UI.
        if (_state.value.isLoading) return
        serverConfig.selectServer(server)
        _state.update {
            it.copy(
                serverDomain = serverConfig.domain,
                customDomain = "",
                domainError = null,
                errorMessage = null,
            )
        }
    }

    /** Use the typed domain as the backend. Shows an error when [ServerConfig.setDomain] rejects it. */
    fun saveCustomDomain() {
        val value = _state.value.customDomain
        // Blank input is ignored silently; only a non-blank value rejected by setDomain shows
        // domainError.
        if (value.isBlank() || _state.value.isLoading) return
        if (serverConfig.setDomain(value)) {
            // The shown domain is read back from serverConfig rather than taken from the typed
            // text, so it reflects whatever setDomain stored.
            _state.update { it.copy(serverDomain = serverConfig.domain, domainError = null, errorMessage = null) }
        } else {
            _state.update { it.copy(domainError = "Enter a server address like app.mycompany.com") }
        }
    }

    fun onEmailChange(value: String) = _state.update { it.copy(email = value, errorMessage = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, errorMessage = null) }
    fun onDisplayNameChange(value: String) = _state.update { it.copy(displayName = value, errorMessage = null) }

    fun toggleRegisterMode() = _state.update { it.copy(isRegisterMode = !it.isRegisterMode, errorMessage = null) }

    /** Fill in the debug credentials and sign in. No-op when there are none. */
    fun debugLogin() {
        val creds = debugCredentials ?: return
        _state.update {
            it.copy(
                isRegisterMode = false,
                email = creds.first,
                password = creds.second,
            )
        }
        // login() reads _state.value, so the credentials must be written first; leaving register
        // mode makes the sign-in form's validity the one that applies.
        login()
    }

    fun login() {
        val current = _state.value
        // The guard uses the snapshot taken above, and the request below sends that same
        // snapshot's email and password, not whatever the fields hold once the coroutine runs.
        if (!current.isFormValid || current.isLoading) return

        _state.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            val errorMessage =
                try {
                    auth.login(current.email, current.password)
                    null
                } catch (e: ApiException) {
                    errorMessage(e)
                }
            _state.update {
                // The password is cleared only on success; after a failure it is kept so the user
                // can correct and resubmit without retyping.
                it.copy(password = if (errorMessage == null) "" else it.password, isLoading = false, errorMessage = errorMessage)
            }
        }
    }

    /** Create the account from the register form. */
    fun register(): Job =
        viewModelScope.launch {
            submitRegistration()
        }

    /** The suspending body of [register]. Returns whether the account was created; returns false
     *  without doing anything when the form isn't valid or a request is already running. */
    internal suspend fun submitRegistration(): Boolean {
        val current = _state.value
        // Returning false here, rather than throwing, lets register() fire and forget while
        // callers of submitRegistration can still tell that nothing was sent.
        if (!current.isRegisterFormValid || current.isLoading) return false

        _state.update { it.copy(isLoading = true, errorMessage = null) }
        val errorMessage =
            try {
                auth.register(current.email, current.password, current.displayName)
                null
            } catch (e: ApiException) {
                registerErrorMessage(e)
            }
        _state.update {
            it.copy(password = if (errorMessage == null) "" else it.password, isLoading = false, errorMessage = errorMessage)
        }
        return errorMessage == null
    }

    companion object {
        /** Map a registration failure to a user-facing message, preferring the server-supplied one. */
        fun registerErrorMessage(e: ApiException): String =
            when (e) {
                is ApiException.Http -> {
                    // A blank server message counts as absent, so the user never sees an empty
                    // error.
                    e.message?.takeIf { it.isNotBlank() } ?: "Couldn't create the account."
                }
                is ApiException.Unauthorized -> {
                    "Couldn't create the account."
                }
                is ApiException.Network -> {
                    "Can't reach the server. Check your connection."
                }
                is ApiException.Decoding -> {
                    "Unexpected server response."
                }
            }

        /** Map an auth failure to a user-facing message. A bad password reads better than a generic
         *  "Unauthorized"; a 429 reads as throttling rather than a sign-in failure. */
        fun errorMessage(e: ApiException): String =
            when (e) {
                is ApiException.Http -> {
                    when (e.status) {
                        // A 401 body from the server wins when it has text; a blank or missing
                        // message falls back to the generic password hint.
                        401 -> e.message?.takeIf { it.isNotBlank() } ?: "Invalid email or password."
                        429 -> "Too many attempts. Please wait a moment and try again."
                        else -> e.message ?: "Sign in failed."
                    }
                }
                is ApiException.Unauthorized -> {
                    "Invalid email or password."
                }
                is ApiException.Network -> {
                    "Can't reach the server. Check your connection."
                }
                is ApiException.Decoding -> {
                    "Unexpected server response."
                }
            }

        /**
         * The factory passes no debug credentials, so view models built through it never offer
         * quick login.
         */
        fun factory(auth: AuthRepository, serverConfig: ServerConfig): ViewModelProvider.Factory =
            LoginViewModelFactory(auth, serverConfig)

        /** Debug auto-login credentials; this build carries none. */
        fun debugCredentialsFromBuild(): Pair<String, String>? = null
    }
}
