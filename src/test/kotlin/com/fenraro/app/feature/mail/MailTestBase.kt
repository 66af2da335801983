package com.fenraro.app.feature.mail

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After

/** A stand-in server and signed-in users, each with the app's own ApiClient and a mail view model. */
abstract class MailTestBase {
    protected val server = StandInServer().start()
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The API base URL is read through a lambda, so it follows this config pointed at the test
     * server.
     */
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }

    @After fun closeServer() { scope.cancel(); server.close() }

    /** Registers [email] and returns a mail view model for that user (not yet initialized). */
    protected fun signIn(email: String): MailViewModel {
        // Each user has its own session store and ApiClient, so two users in one test keep
        // separate sessions.
        val store = InMemorySessionStore()
        val api = ApiClient({ config.apiBaseUrl }, store)
        runBlocking { AuthRepository(api, store, scope).register(email, "password1", email.substringBefore('@')) }
        return MailViewModel(api, JmapClient(), backgroundScope = scope)
    }

    /** Signs in, provisions and opens the mailbox. */
    protected fun open(email: String): MailViewModel = signIn(email).also { runBlocking { it.initialize() } }

    /**
     * first throws if no mailbox has that role.
     */
    protected fun MailViewModel.box(role: String): Mailbox = state.value.mailboxes.first { it.role == role }
}
