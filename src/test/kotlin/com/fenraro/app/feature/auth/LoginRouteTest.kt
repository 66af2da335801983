/*
 * Renders LoginRoute on a real LoginViewModel and AuthRepository that talk to a fresh
 * StandInServer. The tests type and click as a user would, then check the session state or the
 * server's records. The repository reads time from the mutable now field, so the Google test can
 * push a callback past its five-minute window. The OAuth callback is Compose state that LoginRoute
 * consumes and clears through onOauthConsumed.
 */
package com.fenraro.app.feature.auth

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sign-in screen through the real view model and AuthRepository, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginRouteTest {
    @get:Rule val rule = createComposeRule()

    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Points the client at the server's domain, from which apiBaseUrl is derived.
     */
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    private val store = InMemorySessionStore()
    private var now = 1_000_000L
    private val auth = AuthRepository(ApiClient({ config.apiBaseUrl }, store), store, scope, nowMillis = { now })
    private val vm = LoginViewModel(auth, config)
    /**
     * Setting this hands a callback URL to LoginRoute, and it returns to null once the route
     * consumes it.
     */
    private var callback by mutableStateOf<String?>(null)

    @After fun tearDown() { scope.cancel(); server.close() }

    private fun show() {
        rule.setContent { LoginRoute(vm, "Fenraro", callback, onOauthConsumed = { callback = null }) }
    }

    /**
     * Polls for up to 10 s and lets Compose settle between checks; a timeout message carries both
     * the view model and session states.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${vm.state.value} ${auth.state.value}" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    @Test
    fun signInWithEmailAndPasswordAndAWrongPasswordShowsTheMessage() {
        server.addAccount("ada@example.com", "correct horse", "Ada")
        show()
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Sign in").assertIsNotEnabled() // the password is still empty
        rule.onNodeWithText("Password").performTextInput("wrong password")
        rule.onNodeWithText("Sign in").performClick()
        // A failed sign-in surfaces as errorMessage and as text on screen.
        waitFor { vm.state.value.errorMessage != null }
        rule.onNodeWithText("Invalid email or password.").assertExists()

        // Set through the view model so the old password is replaced rather than appended to.
        vm.onPasswordChange("correct horse")
        rule.onNodeWithText("Sign in").performClick()
        waitFor { auth.state.value is SessionState.LoggedIn }
        assertEquals("Ada", (auth.state.value as SessionState.LoggedIn).user.displayName)
    }

    @Test
    fun registerWithDisplayNameEmailAndPassword() {
        show()
        rule.onNodeWithText("No account? Create one").performClick()
        rule.onNodeWithText("Display name").performTextInput("Bo")
        rule.onNodeWithText("Email").performTextInput("bo@example.com")
        rule.onNodeWithText("Password").performTextInput("long enough")
        rule.onNodeWithText("Create account").performClick()
        waitFor { auth.state.value is SessionState.LoggedIn }
        // The account on the server carries the display name typed on the form.
        assertTrue(server.accounts.values.any { it.email == "bo@example.com" && it.displayName == "Bo" })
    }

    @Test
    fun chooseAPredefinedServerOrACustomDomainWithItsValidationMessage() {
        show()
        // The picker is labelled with the current domain, and the screen scrolls, so each node is
        // scrolled into view before use.
        rule.onNodeWithText("Server: ${server.domain}").performScrollTo().performClick()
        rule.onNodeWithText("Staging (app.staging.example)").performScrollTo().performClick()
        assertEquals("app.staging.example", config.domain)
        rule.onNodeWithText("Custom server").performScrollTo().performTextInput("not a host")
        rule.onNodeWithText("Use this server").performScrollTo().performClick()
        rule.onNodeWithText("Enter a server address like app.mycompany.com").assertExists()
        // An invalid address shows its message and leaves the chosen domain unchanged.
        assertEquals("app.staging.example", config.domain)

        // Set through the view model because the field already holds 'not a host'.
        vm.onCustomDomainChange(server.domain)
        rule.onNodeWithText("Use this server").performScrollTo().performClick()
        rule.onNodeWithText("Server: ${server.domain}").assertExists()
        assertEquals(server.domain, config.domain)
    }

    /** Starts Google sign-in and returns the redirect the stand-in provider answers with. */
    private fun consentRedirect(): String {
        rule.onNodeWithText("Continue with Google").performClick()
        // Waits until the view model has handed off its browser URL while the flow is still
        // pending.
        waitFor { vm.state.value.browserUrl == null && vm.state.value.isOAuthLoading }
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val url = opened.data.toString()
        // The flow opens the API's Google endpoint with the desktop_redirect parameter.
        assertTrue(url, url.startsWith(config.apiBaseUrl + "/auth/oauth/google/?desktop_redirect=clovr"))
        // Redirects are not followed, so the Location header, an app-scheme URL, can be read.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        return http.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
    }

    @Test
    fun googleSignInCompletesFromTheCallbackAndRefusesAStaleOrForeignOne() {
        show()
        val redirect = consentRedirect()
        assertTrue(redirect.startsWith("clovr://oauth-callback?code="))

        // a callback whose state is not the one this flow started is refused
        callback = redirect.replace(Regex("state=[^&]*"), "state=forged")
        waitFor { callback == null && !vm.state.value.isOAuthLoading }
        rule.onNodeWithText("Sign-in wasn't started from this app. Please try again.").assertExists()

        // after the five-minute window the real callback is refused too
        now += 300_001
        callback = redirect
        waitFor { callback == null && vm.state.value.errorMessage != null && !vm.state.value.isOAuthLoading }
        assertTrue(auth.state.value !is SessionState.LoggedIn)

        // Restoring the clock lets a fresh flow complete inside its window.
        now -= 300_001
        val fresh = consentRedirect()
        callback = fresh
        waitFor { auth.state.value is SessionState.LoggedIn }
        // The signed-in email matches StandInServer.GOOGLE_EMAIL.
        assertEquals(StandInServer.GOOGLE_EMAIL, (auth.state.value as SessionState.LoggedIn).user.email)
    }

    @Test
    fun quickLoginIsOfferedOnlyWhenTheBuildCarriesCredentials() {
        show()
        rule.onNodeWithText("Debug quick login").assertDoesNotExist()
        assertEquals(false, vm.state.value.debugQuickLoginAvailable)
        // This build carries no debug credentials, so the option stays hidden.
        assertEquals(null, LoginViewModel.debugCredentialsFromBuild())
    }
}
