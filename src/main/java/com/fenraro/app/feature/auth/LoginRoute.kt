package com.fenraro.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.ui.openInCustomTab

/**
 * The sign-in screen: email sign-in or registration, Google sign-in in the browser, and the choice
 * of server. An OAuth redirect the activity captured ([oauthCallback]) is handed to the view model
 * once and reported consumed through [onOauthConsumed].
 */
@Composable
fun LoginRoute(
    vm: LoginViewModel,
    appName: String,
    oauthCallback: String? = null,
    onOauthConsumed: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on the callback string, so each new redirect is handled once. The same string arriving
    // again does not re-run the effect unless the key became null in between. onOauthConsumed is
    // called only after handling, which lets the caller clear the callback.
    LaunchedEffect(oauthCallback) {
        if (oauthCallback != null) {
            vm.handleOAuthCallback(oauthCallback)
            onOauthConsumed()
        }
    }
    // browserUrl is a one-shot event: open it, then report back.
    LaunchedEffect(state.browserUrl) {
        // A null url means nothing is pending, so the effect ends without calling back.
        val url = state.browserUrl ?: return@LaunchedEffect
        // Exactly one of the two callbacks runs for each url, so the view model always hears
        // whether the tab opened.
        if (openInCustomTab(context, url)) vm.onBrowserOpened() else vm.onBrowserFailed()
    }
    // This runs on every resume, not only after a browser trip, so onReturnedFromBrowser must cope
    // with being called when no browser was opened.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onReturnedFromBrowser() }

    LoginScreen(
        state = state,
        appName = appName,
        actions = LoginActions(
            onEmailChange = vm::onEmailChange,
            onPasswordChange = vm::onPasswordChange,
            onSubmit = vm::login,
            onGoogle = vm::googleLogin,
            onToggleServerSettings = vm::toggleServerSettings,
            onSelectServer = vm::selectServer,
            onCustomDomainChange = vm::onCustomDomainChange,
            onSaveCustomDomain = vm::saveCustomDomain,
            onDisplayNameChange = vm::onDisplayNameChange,
            onToggleRegister = vm::toggleRegisterMode,
            onRegister = { vm.register() },
            onDebugLogin = vm::debugLogin,
        ),
    )
}

@Composable
private fun LoginScreen(state: LoginUiState, appName: String, actions: LoginActions) {
    // While either an email or an OAuth request runs, every sign-in button is disabled, so two
    // requests can't start together from this screen.
    val busy = state.isLoading || state.isOAuthLoading
    Surface(modifier = Modifier.fillMaxSize()) {
        // imePadding plus verticalScroll keep the fields reachable above the soft keyboard on
        // short screens.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(appName, style = MaterialTheme.typography.headlineMedium)
            Text(
                if (state.isRegisterMode) "Create your account" else "Sign in to continue",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The display name field exists only in register mode.
            if (state.isRegisterMode) {
                OutlinedTextField(
                    value = state.displayName,
                    onValueChange = actions.onDisplayNameChange,
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            OutlinedTextField(
                value = state.email,
                onValueChange = actions.onEmailChange,
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = actions.onPasswordChange,
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // A null errorMessage shows nothing; any text is shown in the theme's error colour.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.isRegisterMode) {
                // Register is gated on isRegisterFormValid and sign-in on isFormValid, so each
                // mode checks its own validity. Only isLoading swaps the label for a spinner, so
                // during OAuth loading this button is just disabled.
                Button(
                    onClick = actions.onRegister,
                    enabled = state.isRegisterFormValid && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { if (state.isLoading) CircularProgressIndicator() else Text("Create account") }
                TextButton(onClick = actions.onToggleRegister) { Text("Already have an account? Sign in") }
            } else {
                Button(
                    onClick = actions.onSubmit,
                    enabled = state.isFormValid && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { if (state.isLoading) CircularProgressIndicator() else Text("Sign in") }
                // Here only isOAuthLoading shows the spinner, so each button spins only for its
                // own request.
                OutlinedButton(onClick = actions.onGoogle, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    if (state.isOAuthLoading) CircularProgressIndicator() else Text("Continue with Google")
                }
                if (state.debugQuickLoginAvailable) {
                    TextButton(onClick = actions.onDebugLogin) { Text("Debug quick login") }
                }
                TextButton(onClick = actions.onToggleRegister) { Text("No account? Create one") }
            }
            // The server selector shows in both modes and displays the current domain.
            TextButton(onClick = actions.onToggleServerSettings) { Text("Server: ${state.serverDomain}") }
            // Settings lock only on isLoading, not on busy, so the server can still be changed
            // while OAuth is loading.
            if (state.showServerSettings) ServerSettings(state, actions, enabled = !state.isLoading)
        }
    }
}

/** The predefined servers and a custom domain. */
@Composable
private fun ServerSettings(state: LoginUiState, actions: LoginActions, enabled: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each predefined server is one radio row. The whole row is the click target, which is why
        // the RadioButton's own onClick is null.
        ServerConfig.PREDEFINED_SERVERS.forEach { server ->
            val selected = state.selectedServerId == server.id
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected, enabled = enabled, onClick = { actions.onSelectServer(server) }),
            ) {
                RadioButton(selected = selected, onClick = null, enabled = enabled)
                Text("${server.label} (${server.domain})", modifier = Modifier.padding(start = 8.dp))
            }
        }
        // A non-null domainError marks this field as in error and shows its text below.
        OutlinedTextField(
            value = state.customDomain,
            onValueChange = actions.onCustomDomainChange,
            label = { Text("Custom server") },
            placeholder = { Text("app.mycompany.com") },
            singleLine = true,
            isError = state.domainError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        state.domainError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Blank or whitespace-only input keeps this button disabled; any other check surfaces
        // through domainError.
        Button(onClick = actions.onSaveCustomDomain, enabled = enabled && state.customDomain.isNotBlank()) {
            Text("Use this server")
        }
    }
}
