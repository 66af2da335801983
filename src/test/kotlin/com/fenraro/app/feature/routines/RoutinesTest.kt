/*
 * Tests routines through RoutinesViewModel and RoutinesScreen against the StandInServer. One owner
 * client, a workspace and a "general" channel are set up for each test, and a bot is written
 * straight into the workspace data so that an agent can be picked. The create helper fills and
 * saves a draft through the view model. waitFor polls view-model state while letting Compose run.
 * Some tests drive only the view model, while others click through the screen and check the server
 * afterwards.
 */
package com.fenraro.app.feature.routines

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenraro.app.feature.thread.ClientHarness
import com.fenraro.stub.WorkspaceData
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.routines
import com.fenraro.stub.workspaceData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Routines through the view model and screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoutinesTest {
    @get:Rule val rule = createComposeRule()

    private val h = ClientHarness()
    private val server = h.server

    private val owner = h.Client("owner@example.com")
    /**
     * The owner created here is the routine creator, which matters for the edit permission check
     * later.
     */
    private val ws = server.addWorkspace("Acme", owner.id)
    private val general = server.addChannel(ws, "general", owner.id)
    private val vm = RoutinesViewModel(owner.api, ws)

    init {
        // The bot entry is written while holding the data object's lock, and it maps the agent
        // user "agent1" to the display name "Scout".
        server.workspaceData.let { d -> synchronized(d) { d.bots["app1"] = WorkspaceData.Bot("app1", ws, "agent1", "Scout", "m", "public", owner.id) } }
    }

    @After fun tearDown() = h.close()

    /**
     * The timeout message includes the view-model state to show where the wait stalled.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${vm.state.value}" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /**
     * The name, prompt and agent are set first and the caller's changes are applied after them, so
     * a caller can override any of them. save must succeed, and the saved routine is then found by
     * name in the list.
     */
    private fun create(name: String, draft: (RoutineDraft) -> RoutineDraft = { it }): Routine = runBlocking {
        vm.newRoutine()
        vm.updateDraft { draft(it.copy(name = name, prompt = "Sum up the day", agentUserId = "agent1")) }
        assertTrue(vm.save())
        vm.state.value.routines.single { it.name == name }
    }

    @Test
    fun aCreatedRoutineIsListedWithItsAgentScheduleAndOutputChannel() {
        // newRoutine loads the agents and channels the draft can choose from.
        runBlocking { vm.newRoutine() }
        assertEquals(listOf("Scout"), vm.state.value.agents.map { it.botName })
        assertEquals(listOf("general"), vm.state.value.channels.map { it.name })
        val routine = create("Digest") { it.copy(preset = SchedulePreset.WEEKDAYS, outputChannelId = general) }
        runBlocking { vm.load() }
        assertEquals("Scout", routine.botAppName)
        // The WEEKDAYS preset is shown as "Weekdays at 9:00".
        assertEquals("Weekdays at 9:00", routine.scheduleLabel)
        assertEquals("general", routine.outputChannelName)
        // A successful save clears the draft.
        assertNull(vm.state.value.draft)
    }

    @Test
    fun editingKeepsACustomCronAndAgentThenSwitchesToAChannelEventWithKeyword() {
        // A custom preset keeps its raw cron expression, here 07:30 every day.
        val routine = create("Early") { it.copy(preset = SchedulePreset.CUSTOM, customCron = "30 7 * * *") }
        runBlocking {
            vm.open(routine)
            // Editing a routine that was just opened must bring back the custom cron and the
            // agent.
            vm.edit(routine)
            val draft = vm.state.value.draft!!
            assertEquals(SchedulePreset.CUSTOM to "30 7 * * *", draft.preset to draft.customCron)
            assertEquals("agent1", draft.agentUserId)
            // The keyword " deploy " is saved trimmed as "deploy".
            vm.updateDraft { it.copy(trigger = RoutineTrigger.CHANNEL_EVENT, listenChannelId = general, listenKeyword = " deploy ") }
            assertTrue(vm.save())
        }
        val edited = vm.state.value.detail!!.routine
        assertEquals(RoutineTrigger.CHANNEL_EVENT, edited.trigger)
        assertEquals("general" to "deploy", edited.listenChannelName to edited.listenKeyword)
        // Switching to a channel-event trigger drops the schedule cron.
        assertNull(edited.scheduleCron)

        // Another member may see the routine but not change it.
        val other = h.Client("other@example.com")
        // The second client is only a member of the workspace, not the creator of the routine.
        server.addMember(ws, other.id)
        val otherVm = RoutinesViewModel(other.api, ws)
        runBlocking {
            otherVm.edit(edited)
            // save returns false when the server refuses the edit, and the reason appears in
            // state.error.
            assertTrue(!otherVm.save())
        }
        assertEquals("Only the routine's creator can edit it.", otherVm.state.value.error)
    }

    @Test
    fun theScreenCreatesAWebhookRoutineAndShowsItsToken() {
        rule.setContent { RoutinesScreen(vm, onBack = {}) }
        // hasLoaded is set even when the list is empty, so this wait does not need any routine to
        // exist.
        waitFor("the empty list") { vm.state.value.hasLoaded }
        rule.onNodeWithText("New routine").performClick()
        waitFor("the agents") { vm.state.value.agents.isNotEmpty() }
        rule.onNodeWithText("Name").performTextInput("Hook")
        rule.onNodeWithText("Instructions").performTextInput("Triage the payload")
        // The agent is chosen by clicking its display name.
        rule.onNodeWithText("Scout").performClick()
        // The trigger option may be below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("API Webhook").performScrollTo().performClick()
        rule.onNodeWithText("Done").performClick()
        waitFor("the list") { vm.state.value.routines.isNotEmpty() }
        rule.onNodeWithText("Hook").performClick()
        waitFor("the runs") { vm.state.value.detail?.runs != null }
        // Webhook routines carry an apiToken, and the detail view shows it.
        val token = vm.state.value.detail!!.routine.apiToken
        assertNotNull(token)
        rule.onNodeWithText(token!!).assertExists()
        rule.onNodeWithText("No runs yet").assertExists()
    }

    @Test
    fun runNowShowsTheRunInRecentRuns() {
        create("Digest")
        rule.setContent { RoutinesScreen(vm, onBack = {}) }
        rule.onNodeWithText("Digest").performClick()
        waitFor("the runs") { vm.state.value.detail?.runs != null }
        rule.onNodeWithText("Run now").performClick()
        waitFor("the run") { vm.state.value.detail?.runs?.size == 1 }
        // A run's line shows its status and its trigger source.
        rule.onNodeWithText("completed · manual").assertExists()
    }

    @Test
    fun deleteAsksFirstThenRemovesTheRoutine() {
        create("Digest")
        rule.setContent { RoutinesScreen(vm, onBack = {}) }
        rule.onNodeWithText("Digest").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete Routine").assertExists()
        // After the dialog opens there are two "Delete" nodes, and the last one is the dialog's
        // confirm button.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitFor("the empty list") { vm.state.value.routines.isEmpty() && vm.state.value.detail == null }
        rule.onNodeWithText("No routines yet").assertExists()
        // The routine is gone from the server as well as from the screen.
        assertTrue(server.routines.isEmpty())
    }
}
