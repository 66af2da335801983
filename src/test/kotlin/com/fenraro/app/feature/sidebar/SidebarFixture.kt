package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/** One signed-in client of the stand-in server: its session, API client and disk cache. */
class SidebarClient(server: StandInServer, email: String, name: String, scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
    val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    val store = InMemorySessionStore()
    val api = ApiClient({ config.apiBaseUrl }, store)
    val cache = DiskCache(Files.createTempDirectory("sidebar").toFile())
    /**
     * The account is created on the server, then logged in with the same password, blocking until
     * the store holds a session.
     */
    val userId: String = server.addAccount(email, "password1", name).id.also {
        runBlocking { AuthRepository(api, store, scope).login(email, "password1") }
    }

    /**
     * Each call makes a fresh view model sharing this client's api and cache.
     */
    fun viewModel() = ChannelListViewModel(api, cache, { userId })
}
