/*
 * Exercises StudioViewModel, with its app repository, agent service and media-authenticated
 * branding uploader, against a StandInServer, plus one Compose check of StudioFeature.Content
 * under Robolectric. The owner registers and a workspace is created during construction, and the
 * "notes" app is defined and installed before vm is built, because model() sets the workspace and
 * opens that app. Tests drive vm and assert on vm.state.value, on the server's stores, or on what
 * the server serves back over HTTP. Two tests switch apps while an update is in flight and check
 * that its late result does not reach the newly opened app.
 */
package com.fenraro.app.feature.studio

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.MediaAuth
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.apps.AppsRepository
import com.fenraro.app.feature.apps.HostedApp
import com.fenraro.app.feature.profile.await
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.stub.StandInPushProvider
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.appsStore
import com.fenraro.stub.chat
import com.fenraro.stub.studioStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Studio's view model, agent service and branding uploader against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioAreaTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    private val store = InMemorySessionStore()
    private val api = ApiClient({ config.apiBaseUrl }, store)
    /**
     * Blocks until registration returns; me is the new account's id and owns the workspace made
     * next.
     */
    private val me = runBlocking { AuthRepository(api, store, scope).register("owner@example.com", "password1", "Owner").id }
    private val wid = server.addWorkspace("Acme", me)
    /**
     * Every model() shares this store, so a second view model sees the agent the first one saved,
     * which the resume check relies on.
     */
    private val prefs = InMemoryKeyValueStore()
    /**
     * The app definition must exist before install; the returned HostedApp is the one every view
     * model opens.
     */
    private val app = runBlocking {
        server.appsStore.definition(wid, "notes", "Notes")
        AppsRepository(api).install(wid, "notes", "notes")
    }

    /**
     * The agent service gets a fixed apps host through its lambda; the uploader reads the API base
     * from config on each use.
     */
    private fun model() = StudioViewModel(
        AppsRepository(api),
        StudioAgentService(api, prefs, me) { "apps.example.com" },
        MediaAuthBrandingUploader(MediaAuth(api, store, trustedOrigin = { config.baseUrl })) { config.apiBaseUrl },
        scope,
    ).also { it.setWorkspace(wid, "acme"); it.openApp(app) }

    private val vm = model()

    @After fun tearDown() { scope.cancel(); server.close() }

    /**
     * A second installed app, used to switch away while an update is still running.
     */
    private suspend fun otherApp(): HostedApp {
        server.appsStore.definition(wid, "tasks", "Tasks")
        return AppsRepository(api).install(wid, "tasks", "tasks")
    }

    /**
     * Reads a conversation's message contents under the server's chat lock, so the list is not
     * read while the server is appending.
     */
    private fun dm(id: String) = synchronized(server.chat) { server.chat.messages[id].orEmpty().map { it.content } }

    @Test
    fun buildAgentIsCreatedBriefedResumedResetAndTakesNewApps() = runBlocking {
        // With no agent yet, sendToAgent creates one and briefs it: the DM's first message starts
        // with [APP CONTEXT], and the user's text follows.
        val agent = vm.sendToAgent("Add a dark mode toggle")!!
        val sent = dm(agent.dmChannelId)
        assertTrue(sent.first().startsWith("[APP CONTEXT]"))
        assertTrue("Add a dark mode toggle" in sent) // the agent may already be answering
        // Another session on this device resumes the stored agent without creating one.
        assertEquals(agent.workspaceBotId, model().ensureAgent(create = false)?.workspaceBotId)

        // resetAgent returns a new bot and puts it in state.
        val fresh = vm.resetAgent()!!
        assertNotEquals(agent.workspaceBotId, fresh.workspaceBotId)
        assertEquals(fresh, vm.state.value.agent)

        // Starting a new app closes the open one; the builder's first message is the quoted name,
        // a blank line, then the description.
        val builder = vm.startNewApp("Todo", "A todo list")!!
        assertNull(vm.state.value.app)
        assertEquals("Build a new app called \"Todo\".\n\nA todo list", dm(builder.dmChannelId).first())

        // A reset still running when another app opens leaves that app without the reset one's agent.
        val other = otherApp()
        vm.openApp(app)
        // UNDISPATCHED runs resetAgent up to its first suspension right away, so the reset is in
        // flight when openApp(other) runs.
        val reset = launch(start = CoroutineStart.UNDISPATCHED) { vm.resetAgent() }
        vm.openApp(other)
        reset.join()
        assertNull(vm.state.value.agent)
    }

    @Test
    fun deployTabRedeploysRollsBackAndPromotesAPreview() = runBlocking {
        // A commit before each redeploy gives two deploy entries, newest first.
        server.studioStore.commit(app.id, "Initial commit")
        assertTrue(vm.redeploy())
        server.studioStore.commit(app.id, "Dark mode")
        assertTrue(vm.redeploy())
        vm.loadDeploy()
        // Destructuring takes the first two entries, latest then first.
        val (latest, first) = vm.state.value.deployHistory
        assertEquals(listOf("Dark mode", "Initial commit"), vm.state.value.commits.map { it.message })
        assertNotEquals(first.imageTag, latest.imageTag)

        assertTrue(vm.rollback(first))
        // The rollback becomes the new head entry, carrying the earlier image tag.
        assertEquals("rollback" to first.imageTag, vm.state.value.deployHistory.first().let { it.action to it.imageTag })

        // The preview is created straight through the API; promoting it leaves no previews and a
        // "promote" entry at the head of the history.
        api.send("POST", "/workspaces/$wid/apps/${app.id}/previews", buildJsonObject { put("label", "pr1") })
        vm.loadDeploy()
        assertTrue(vm.promote(vm.state.value.previews.single()))
        assertEquals(emptyList<Any>(), vm.state.value.previews)
        assertEquals("promote", vm.state.value.deployHistory.first().action)
    }

    @Test
    fun appListHoldsAnAppWithAPreviewOnce() {
        // The app now has a preview, which the list must not show as a second app.
        runBlocking { api.send("POST", "/workspaces/$wid/apps/${app.id}/previews", buildJsonObject { put("label", "pr1") }) }
        val container = AppContainer(ApplicationProvider.getApplicationContext(), flowOf(true), store, { StandInPushProvider(server) })
        container.serverConfig.setDomain(server.domain)
        rule.setContent { StudioFeature.Content(FeatureContext(container, User(me), Workspace(wid, "Acme", myRole = "owner")) {}) {} }
        // Waits for the running summary; then a single Open button shows the app is listed once.
        rule.await { rule.onAllNodesWithText("1 of 1 running").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Open").assertCountEquals(1)
    }

    @Test
    fun lifecycleCollaboratorsAndAutoApprove() = runBlocking {
        val mate = server.addAccount("mate@example.com", "password1", "Mate").id
        server.addMember(wid, mate)

        // stop and start report success with true; status follows the stop.
        assertTrue(vm.stop())
        assertEquals("stopped", vm.state.value.app?.status)
        assertTrue(vm.start())
        assertTrue(vm.addCollaborator(mate))
        assertEquals(listOf("Mate"), vm.state.value.collaborators.map { it.name })
        assertTrue(vm.removeCollaborator(mate))
        assertEquals(emptyList<Any>(), vm.state.value.collaborators)

        assertTrue(vm.toggleAutoApprove("*"))
        assertTrue(vm.toggleAutoApprove("board_delete_task"))
        assertTrue("*" !in vm.state.value.app!!.autoApproveTools!! && "board_create_task" in vm.state.value.app!!.autoApproveTools!!)

        // An update still running when another app opens leaves that app's collaborators alone.
        val other = otherApp()
        // Started eagerly so the add is pending when other opens.
        val adding = launch(start = CoroutineStart.UNDISPATCHED) { vm.addCollaborator(mate) }
        vm.openApp(other)
        adding.join()
        assertEquals(emptyList<Any>(), vm.state.value.collaborators)
        vm.openApp(app)
        // delete clears the open app and removes it from the server's store.
        assertTrue(vm.delete())
        assertNull(vm.state.value.app)
        assertTrue(app.id !in server.appsStore.apps)
    }

    @Test
    fun brandingUploadAndRemovalLogCurlAndAgentRuns() = runBlocking {
        // Arbitrary bytes sent as a JPEG; what the server serves back must match them exactly.
        val jpeg = byteArrayOf(-1, -40, -1, 1, 2, 3)
        assertTrue(vm.uploadBranding("icon", jpeg))
        val iconUrl = vm.state.value.app?.iconUrl!!
        // Fetched with the session's bearer token through a plain OkHttp client, outside the app's
        // api client.
        val served = OkHttpClient().newCall(Request.Builder().url(iconUrl).header("Authorization", "Bearer ${store.accessToken}").build())
            .execute().use { it.body!!.bytes() }
        assertTrue(jpeg.contentEquals(served))
        assertTrue(vm.removeBranding("icon"))
        assertNull(vm.state.value.app?.iconUrl)

        // createLogCurl returns a shell command; the regex takes the first single-quoted https
        // URL, which is then fetched with no auth header.
        val curl = vm.createLogCurl()!!
        val url = Regex("'(https://[^']+)'").find(curl)!!.groupValues[1]
        val logs = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        // The logs text is the assertion message, so a failure shows what was served.
        assertTrue(logs, "installed notes" in logs)

        // A finished run seeded on the server shows up after loadAgentRuns with its summary and a
        // status.
        server.studioStore.run(app.id, "succeeded", "Added dark mode")
        vm.loadAgentRuns()
        assertEquals(listOf("Added dark mode"), vm.state.value.agentRuns.map { it.summary })
        assertNotNull(vm.state.value.agentRuns.single().status)
    }
}
