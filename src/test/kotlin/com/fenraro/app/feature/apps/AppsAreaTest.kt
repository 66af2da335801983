/*
 * Exercises AppsViewModel over a real AppsRepository against the harness server, which is seeded
 * with workspace w1 and two app definitions. Most tests call the view model directly and read its
 * state flow. The admin page test renders AppAdminPage and clicks through it. The live-refresh
 * test connects a real PhoenixSocket so that another client's install reaches this view model.
 * waitFor polls while pumping the main looper and Compose, because loads and debounced refreshes
 * finish asynchronously.
 */
package com.fenraro.app.feature.apps

import androidx.activity.ComponentActivity
import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.auth.AppAuthUrl
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.app.core.realtime.ofType
import com.fenraro.app.feature.thread.ClientHarness
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.appsStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hosted apps: the hub's view model and the admin pages, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppsAreaTest {
    @get:Rule val rule = createComposeRule()

    private val h = ClientHarness()
    private val server = h.server

    private val owner = h.Client("owner@example.com")
    /**
     * The owner's API client backs the view model; the other clients act as separate users on the
     * same server.
     */
    private val vm = AppsViewModel(AppsRepository(owner.api))

    init {
        server.addWorkspace("Acme", owner.id, id = "w1")
        // The notes definition declares a db service with two named entries, each paired with a
        // flag; wiki declares none.
        server.appsStore.definition("w1", "notes", "Notes", mapOf("db" to listOf("DB_PASSWORD" to true, "API_KEY" to false)))
        server.appsStore.definition("w1", "wiki", "Wiki")
        vm.setWorkspace("w1", "owner")
    }

    @After fun tearDown() = h.close()

    /**
     * Polls for up to 10 s. Each round sleeps, advances the main looper by 100 ms and waits for
     * Compose to settle, and a timeout reports the current view model state.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${vm.state.value}" }
            Thread.sleep(20)
            // Delays on the main dispatcher (the live-refresh debounce) run as its clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
        }
    }

    /**
     * Installs type notes under subdomain notes and returns the installed app; single fails unless
     * exactly one app is listed.
     */
    private fun installNotes(): HostedApp = runBlocking {
        assertTrue(vm.install("notes", "notes"))
        vm.state.value.apps.single()
    }

    @Test
    fun hubListsInstalledAndCatalogSearchesAndRefreshesLiveOnAppEvents() {
        runBlocking { vm.loadApps() }
        assertEquals(listOf("notes", "wiki"), vm.state.value.availableApps.map { it.type })
        installNotes()
        // An installed type drops out of the available catalog.
        assertEquals(listOf("wiki"), vm.state.value.availableApps.map { it.type })
        // The query matches names regardless of case and filters both lists, so Notes is hidden
        // and Wiki is still shown.
        vm.setSearch("WIK")
        assertEquals(emptyList<HostedApp>(), vm.state.value.filteredInstalledApps)
        assertEquals(listOf("Wiki"), vm.state.value.filteredAvailableApps.map { it.name })

        // Another admin installs an app; the socket event refreshes this client's list.
        val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { owner.store.accessToken }, { h.config.webSocketUrl }, { owner.id }, h.scope)
        // Only the event types in LIVE_EVENTS reach the view model.
        vm.attach(socket.events.ofType(*AppsViewModel.LIVE_EVENTS))
        socket.connect()
        // Waits until both topic joins have reached the server before the other admin acts.
        waitFor { server.sockets.any { it.joined.size == 2 } }
        val admin = h.Client("admin@example.com")
        server.addMember("w1", admin.id, "admin")
        // This install bypasses the view model, so the list can grow to two only through the
        // socket event.
        runBlocking { AppsRepository(admin.api).install("w1", "wiki", "wiki") }
        waitFor { vm.state.value.apps.size == 2 }
        socket.disconnect()
    }

    @Test
    fun openingAnAppStartsACustomTabWithAUrlThatSignsTheUserIn() {
        val app = installNotes()
        val context = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val launcher = HostedAppLauncher(AppAuthUrl(owner.api))
        // Runs the open action to completion in this scope; the next started activity carries the
        // URL it built.
        runBlocking { withTimeout(10_000) { OpenHostedApp(launcher, app, vm, SnackbarHostState(), context).invoke(this) } }
        val url = shadowOf(context).nextStartedActivity.data.toString()
        assertTrue(url, url.startsWith(app.url) && "_ppauth=" in url)
        val client = OkHttpClient()
        // The signed URL is let in while the bare app URL gets 401, so the _ppauth parameter is
        // what signs the user in.
        assertEquals(200, client.newCall(Request.Builder().url(url).build()).execute().use { it.code })
        assertEquals(401, client.newCall(Request.Builder().url(app.url).build()).execute().use { it.code })
    }

    @Test
    fun installShowsTheServersMessageForATakenSubdomainAndUninstallRemoves() {
        val app = installNotes()
        runBlocking {
            assertFalse(vm.install("wiki", "notes"))
            // The server's refusal text is passed through unchanged as the error.
            assertEquals("The subdomain \"notes\" is already taken.", vm.state.value.error)
            // A subdomain starting with a hyphen is refused too; the uninstall then leaves no
            // apps.
            assertFalse(vm.install("wiki", "-bad"))
            vm.uninstall(app.id)
        }
        assertEquals(emptyList<HostedApp>(), vm.state.value.apps)
    }

    @Test
    fun adminPageStopsAfterConfirmationAndImportsAndRemovesADefinition() {
        installNotes()
        rule.setContent {
            val state by vm.state.collectAsStateWithLifecycle()
            AppAdminPage(vm, state, SnackbarHostState(), {}, {})
        }
        rule.onNodeWithText("Stop").performClick()
        // The first Stop only opens a confirmation, and the app keeps running until the dialog's
        // Stop is pressed.
        rule.onNodeWithText("Stop Notes?").assertExists()
        assertEquals("running", vm.state.value.apps.single().status)
        rule.clickLast("Stop")
        waitFor { vm.state.value.apps.single().status == "stopped" }

        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Import from Gitea").performClick()
        rule.onNodeWithText("Gitea repository").performTextInput("exampleorg/kanban")
        rule.onNodeWithText("Import").performClick()
        // Importing the repository adds a kanban definition to the catalog and sets a notice.
        waitFor { vm.state.value.catalog.any { it.type == "kanban" } }
        assertEquals("Imported Kanban", vm.state.value.notice)
        runBlocking { vm.removeDefinition("kanban") }
        assertTrue(vm.state.value.catalog.none { it.type == "kanban" })
    }

    /** Clicks the last node showing [text] (a dialog's button over the page's). */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.clickLast(text: String) {
        val nodes = onAllNodes(androidx.compose.ui.test.hasText(text))
        // The last node is taken as the one drawn on top; at least one match is required.
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
    }

    @Test
    fun logsFilterSecretsGenerateAndSaveAccessAndPublicRoutes() {
        val app = installNotes()
        // Stopping first gives the logs a WARN line to find.
        runBlocking { vm.stop(app.id) }
        vm.openLogs(app.id)
        waitFor { vm.state.value.logs?.logs?.isNotEmpty() == true }
        vm.setLogQuery("warn")
        // The lowercase query matches the WARN line and hides the rest.
        assertEquals(listOf("WARN app stopped"), vm.state.value.logs!!.lines)
        vm.closeLogs()

        vm.openSecrets(app.id)
        waitFor { vm.state.value.secrets?.response != null }
        vm.generateSecret("db", "DB_PASSWORD")
        vm.setSecret("db", "CUSTOM", "x")
        // The generated value is 64 characters long; CUSTOM, a name the definition lacks, is set
        // alongside it.
        assertEquals(64, vm.state.value.secrets!!.values["db"]!!["DB_PASSWORD"]!!.length)
        assertTrue(runBlocking { vm.saveSecrets() })
        vm.openSecrets(app.id)
        // Reopening reloads from the server, which shows that the save took effect.
        waitFor { vm.state.value.secrets?.response?.services?.get("db")?.first()?.isSet == true }

        val other = h.Client("member@example.com")
        server.addMember("w1", other.id)
        vm.openAccess(app.id)
        waitFor { vm.state.value.access?.canEdit == true }
        vm.setAccessLevel(AppAccessLevel.RESTRICTED)
        vm.toggleAllowedUser(other.id)
        assertTrue(runBlocking { vm.saveAccess() })
        // The saved app now reports restricted access with only the toggled member.
        assertEquals("restricted" to listOf(other.id), vm.state.value.apps.single().let { it.accessLevel to it.allowedUserIds })

        vm.openRoutes(app.id)
        waitFor { vm.state.value.routes?.isLoading == false }
        // Routes are added empty and then filled by index.
        vm.addRoute(); vm.setRoute(0, " /health "); vm.addRoute(); vm.setRoute(1, "/*")
        assertTrue(vm.state.value.routes!!.exposesWholeApp)
        vm.removeRoute(1)
        assertTrue(runBlocking { vm.saveRoutes() })
        // Only the remaining route is saved, with its spaces trimmed.
        assertEquals(listOf("/health"), server.appsStore.apps[app.id]!!.paths)
        assertNull(vm.state.value.error)
    }
}
