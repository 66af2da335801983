package com.fenraro.app.feature.profile

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * One signed-in client of the stand-in server: its config, session, API client and repository.
 * Unless [keepAuth], the repository's collectors stop after sign-in (every answered request
 * signals "reachable", which has the repository restore the session again).
 */
class SignedIn(server: StandInServer, scope: CoroutineScope, email: String, name: String = email.substringBefore('@'), keepAuth: Boolean = false) {
    /**
     * The new Job is a child of the test scope's Job. Cancelling it stops only the repository, and
     * cancelling the test scope still stops it too.
     */
    private val authScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
    val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    val store = InMemorySessionStore()
    val api = ApiClient({ config.apiBaseUrl }, store)
    val auth = AuthRepository(api, store, authScope)
    val user: User

    init {
        server.addAccount(email, "password1", name)
        // The constructor cannot suspend, so login blocks. The password is the one addAccount was
        // just given.
        user = runBlocking { auth.login(email, "password1") }
        if (!keepAuth) authScope.cancel()
    }
}

/** Polls [condition] for up to ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // After ten seconds check throws IllegalStateException("timed out"). The condition is
        // re-read every 20 ms.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Polls [condition] for up to ten seconds, letting the main looper and Compose run between polls. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Without waitForIdle, main-looper posts and recompositions would not run between polls,
        // and UI-driven conditions could never become true.
        waitForIdle()
    }
}
