/*
 * Exercises ConnectorsViewModel against the ClientHarness server: catalogue grouping, API-key and
 * OAuth connections, and granting connections to a workspace bot. The catalogue is seeded in init,
 * so every test's fetch sees the same three connectors. The workspace and the "me" client are also
 * created per test instance, because JUnit builds a new instance for each test. State is read from
 * vm.state after each suspend call returns, so each assertion sees the result of the step before
 * it.
 */
package com.fenraro.app.feature.connectors

import android.app.Application
import com.fenraro.app.feature.thread.ClientHarness
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.studioStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The connectors view model against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectorsAreaTest {
    private val h = ClientHarness()
    private val server = h.server

    private val me = h.Client("me@example.com")
    private val wid = server.addWorkspace("Acme", me.id)
    private val vm = ConnectorsViewModel(me.api, h.scope)

    init {
        server.studioStore.connector("notion", "Notion", "productivity", "api_key")
        server.studioStore.connector("gmail", "Gmail", "google_workspace", "oauth2")
        // The grant test depends on this workspace-scoped connector: it becomes grantable to me
        // even though a teammate connected it.
        server.studioStore.connector("slackish", "Team chat", "communication", "api_key", scope = "workspace")
    }

    @After fun tearDown() = h.close()

    @Test
    fun catalogueByCategoryApiKeyConnectAndDisconnect() = runBlocking {
        vm.fetchAll()
        // The expected group order is not the order the connectors were seeded.
        assertEquals(listOf("google_workspace", "productivity", "communication"), vm.state.value.byCategory.map { it.first })
        // A too-short key is rejected: the call returns false and sets the user-facing error.
        assertFalse(vm.storeApiKey("notion", "short"))
        assertEquals("That API key is not valid.", vm.state.value.error)
        // Surrounding spaces are trimmed. If they were not, the last four characters would be "234
        // " instead of "1234", and the account name "key …1234" would not match.
        assertTrue(vm.storeApiKey("notion", "  secret-key-1234 "))
        val conn = vm.state.value.connection("notion")!!
        assertEquals("key …1234", conn.accountName)
        assertTrue(vm.disconnect(conn.id))
        // Refetching from the server confirms that the disconnect persisted and did not only
        // change local state.
        vm.fetchAll()
        assertNull(vm.state.value.connection("notion"))
    }

    @Test
    fun oauthOpensAnHttpsProviderPageAndTheConnectionAppearsOnReturn() = runBlocking {
        val url = vm.startOAuth("gmail")!!
        assertTrue(url.startsWith("https://"))
        // The browser completes the provider's page.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
        vm.refreshConnections()
        assertEquals("me@example.com", vm.state.value.connection("gmail")?.accountName)
    }

    @Test
    fun grantAndRevokeConnectorsToAnAgent() = runBlocking {
        val mate = h.Client("mate@example.com")
        // The teammate must be a workspace member for their workspace-scoped connection to count
        // here.
        server.addMember(wid, mate.id)
        // A workspace-wide connection of a teammate, and one of mine.
        mate.api.send("POST", "/connectors/slackish/connect", buildJsonObject { put("api_key", "team-key-9999") })
        vm.storeApiKey("notion", "secret-key-1234")
        me.api.send("POST", "/workspaces/$wid/bots/workspace-bots/", buildJsonObject {
            put("name", "Helper"); put("loop_profile", "coding"); put("system_prompt", "help")
        })
        // Agents are loaded first; selectAgent then fills grantable and agentPermissions for the
        // chosen agent.
        vm.loadAgents(wid)
        val agent = vm.state.value.agents.single()
        vm.selectAgent(wid, agent)
        assertEquals(setOf("notion", "slackish"), vm.state.value.grantable.map { it.slug }.toSet())

        // A successful grant moves the connector from grantable to the agent's permissions.
        assertTrue(vm.grant(vm.state.value.grantable.first { it.slug == "slackish" }))
        assertEquals(listOf("notion"), vm.state.value.grantable.map { it.slug })
        val perm = vm.state.value.agentPermissions.single()
        assertEquals("Team chat", perm.connectorName)
        assertTrue(vm.revoke(perm))
        // Selecting the agent again reloads from the server, which confirms that the revoke
        // persisted.
        vm.selectAgent(wid, agent)
        assertEquals(emptyList<AgentConnectorPerm>(), vm.state.value.agentPermissions)
    }
}
