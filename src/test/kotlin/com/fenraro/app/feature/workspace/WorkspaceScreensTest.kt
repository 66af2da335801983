/*
 * Renders the workspace list and the switcher sheet under Robolectric against a StandInServer,
 * with WorkspaceListViewModel in between. The server is seeded, the view model fetches through
 * Ada's SidebarClient, and clicks go back through the callbacks wired to it. InMemoryKeyValueStore
 * holds the picked workspace, so a second view model on the same store shows whether the pick is
 * remembered.
 */
package com.fenraro.app.feature.workspace

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.feature.sidebar.SidebarClient
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The workspace list and switcher through WorkspaceListViewModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkspaceScreensTest {
    @get:Rule val rule = createComposeRule()

    /**
     * JUnit builds a new instance for each test, so every test gets its own server and store.
     */
    private val server = StandInServer().start()
    private val ada = SidebarClient(server, "ada@example.com", "Ada")
    private val prefs = InMemoryKeyValueStore()

    @After fun tearDown() = server.close()

    /**
     * Each view model made here shares the one prefs store, which is how the first one's pick
     * reaches a second.
     */
    private fun viewModel() = WorkspaceListViewModel(ada.api, ada.cache, prefs) { ada.userId }

    /**
     * Polls the condition every 20 ms, letting Compose settle each time, and fails after 10 s;
     * refresh is awaited only through the state it changes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    @Test
    fun listAfterSignInPickIsRememberedAndRefreshShowsNewOnes() {
        server.addWorkspace("Acme", ada.userId)
        val other = server.addWorkspace("Globex", "someone")
        val vm = viewModel()
        var signedOut = false
        rule.setContent {
            val ws by vm.state.collectAsState()
            WorkspaceListScreen(ws, onRefresh = vm::refresh, onSelect = vm::selectWorkspace, onSignOut = { signedOut = true })
        }
        vm.refresh()
        waitFor { vm.state.value.workspaces.isNotEmpty() }
        rule.onNodeWithText("Acme").assertExists()
        rule.onNodeWithText("Globex").assertDoesNotExist() // not Ada's

        // Making Ada a member shows Globex only after the next refresh.
        server.addMember(other, ada.userId)
        vm.refresh()
        waitFor { vm.state.value.workspaces.size == 2 }
        rule.onNodeWithText("Globex").performClick()
        assertEquals("Globex", vm.state.value.selected?.name)
        rule.onNodeWithText("Sign out").performClick()
        assertTrue(signedOut)

        // A new start picks the remembered workspace.
        val again = viewModel()
        // The new view model fetches with no screen attached.
        runBlocking { again.fetchWorkspaces() }
        assertEquals(other, again.state.value.selected?.id)
    }

    @Test
    fun switchWorkspaceFromTheSheet() {
        val acme = server.addWorkspace("Acme", ada.userId)
        server.addWorkspace("Globex", ada.userId)
        val vm = viewModel()
        runBlocking { vm.fetchWorkspaces() }
        // Acme is picked first so the sheet's check mark starts on Acme rather than Globex.
        vm.selectWorkspace(vm.state.value.workspaces.first { it.id == acme })
        var open = true
        rule.setContent {
            val ws by vm.state.collectAsState()
            if (open) WorkspaceSwitcherSheet(ws.workspaces, ws.selected?.id, onSwitch = { vm.selectWorkspace(it); open = false }, onDismiss = { open = false })
        }
        rule.onNodeWithText("Switch workspace").assertExists()
        rule.onNodeWithText("✓").assertExists()
        rule.onNodeWithText("Globex").performClick()
        rule.waitForIdle()
        assertEquals("Globex", vm.state.value.selected?.name)
        // Only the flag that onSwitch cleared is checked here.
        assertEquals(false, open)
    }
}
