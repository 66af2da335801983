/*
 * Builds, for one email, a signed-in ApiClient, a PhoenixSocket, a DiskCache and ChatViewModel
 * instances against a shared StandInServer, so chat tests can run several users on one server.
 * Construction creates the account if no account has that email, and then logs in. It then makes
 * the user a member of workspace w1, creating w1 with channels c1 and c2 if it is missing.
 * viewModel attaches each view model to the socket's events, connect blocks until the server shows
 * this user's socket joined to two topics, and close disconnects and cancels the scope.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.workspaceData
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The conversation's real layers (api, socket, disk cache, view model) for one signed-in user against the stand-in. */
class ChatHarness(val server: StandInServer, email: String, val cacheDir: File = Files.createTempDirectory("chat").toFile()) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    val store = InMemorySessionStore()
    val api = ApiClient({ config.apiBaseUrl }, store)
    val user: User = runBlocking {
        // The display name is the part of the email before @.
        if (server.accounts.values.none { it.email == email }) server.addAccount(email, "password1", email.substringBefore('@'))
        AuthRepository(api, store, scope).login(email, "password1")
    }.also { u ->
        // Everyone here reads the public channels c1 and c2 of workspace w1.
        synchronized(server.workspaceData) {
            // Locking workspaceData means two harnesses built on different threads cannot both
            // create w1; the first creates it with both channels, and later ones are only added as
            // members.
            if ("w1" in server.workspaceData.workspaces) server.addMember("w1", u.id)
            else server.addWorkspace("Acme", u.id, id = "w1").also { server.addChannel(it, "general", u.id, id = "c1"); server.addChannel(it, "random", u.id, id = "c2") }
        }
    }
    /**
     * The token is read from the store that the login above filled.
     */
    val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { store.accessToken }, { config.webSocketUrl }, { user.id }, scope)
    val cache = DiskCache(cacheDir)

    /**
     * newSendId can be overridden so a test controls send ids; the cache scope key is per user.
     */
    fun viewModel(newSendId: () -> String = { java.util.UUID.randomUUID().toString() }) =
        ChatViewModel(api, cache, socket, { "scope-${user.id}" }, scope, { user.id }, newSendId = newSendId)
            .also { it.attach(socket.events) }

    fun connect() = runBlocking {
        socket.connect()
        // Two joined topics on this user's socket is the ready signal; otherwise connect times out
        // after ten seconds.
        withTimeout(10_000) { while (server.sockets.none { it.userId == user.id && it.joined.size == 2 }) delay(20) }
    }

    fun close() { socket.disconnect(); scope.cancel() }
}

/** Polls until [check] holds (socket and background work are asynchronous). */
fun eventually(timeoutMs: Long = 20_000, check: () -> Boolean) = runBlocking {
    // Defaults to twenty seconds; a timeout throws TimeoutCancellationException out of
    // runBlocking, which fails the calling test.
    withTimeout(timeoutMs) { while (!check()) delay(20) }
}
