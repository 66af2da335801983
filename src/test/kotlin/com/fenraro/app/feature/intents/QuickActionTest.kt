/*
 * Exercises QuickActionViewModel and QuickActionScreen against a StandInServer seeded with a
 * workspace holding two users, a bot, a channel and two DMs. show() parses an action and its
 * string extras into a QuickAction, mounts the screen, starts the view model once composition is
 * idle, and waits until loading ends. run() then waits for canRun, clicks the verb and waits for
 * either a result or an error. NzeroActions reads signedIn through a lambda, so flipping that
 * field changes what later calls see. One test calls askAgent directly to check its timeout.
 */
package com.fenraro.app.feature.intents

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.feature.profile.SignedIn
import com.fenraro.app.feature.profile.await
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addBot
import com.fenraro.stub.addChannel
import com.fenraro.stub.addDm
import com.fenraro.stub.addMember
import com.fenraro.stub.addRoutine
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.agents
import com.fenraro.stub.chat
import com.fenraro.stub.profileData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Quick actions through the view model and screen: send, DM, ask an agent, set status, run a routine, signed out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuickActionTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val me = SignedIn(server, scope, "ada@example.com", "Ada")
    private val bo = SignedIn(server, scope, "bo@example.com", "Bo")
    private val d = server.profileData
    /**
     * The workspace also gets bo as a member and a bot with id "agent-1" named Agent.
     */
    private val ws = server.addWorkspace("Acme", me.user.id).also { server.addMember(it, bo.user.id); server.addBot(it, "agent-1", "Agent") }
    private val general = server.addChannel(ws, "general", me.user.id)
    private val dm = server.addDm(ws, me.user.id, bo.user.id)
    /**
     * A DM with the bot; it is the DM the timeout test asks directly.
     */
    private val agentDm = server.addDm(ws, me.user.id, "agent-1")
    /**
     * Read on every call by the lambda below, so setting it to false makes later actions see a
     * signed-out user.
     */
    private var signedIn = true
    private val actions = NzeroActions(me.api, InMemoryKeyValueStore(), { signedIn }, { me.user.id }, pollIntervalMs = 50)

    @After fun tearDown() { scope.cancel(); server.close() }

    private fun show(action: String, vararg extras: Pair<String, String>): QuickActionViewModel {
        // parse returns a nullable value, and !! fails the test on an unparsed action. armDelayMs
        // = 0 enables the run button at once instead of after the arming delay.
        val vm = QuickActionViewModel(actions, QuickAction.parse(action, extras.toMap())!!, { me.user.id }, armDelayMs = 0)
        rule.setContent { QuickActionScreen(vm, onClose = {}, onOpenApp = {}) }
        // runOnIdle runs start only after the first composition has settled.
        rule.runOnIdle { vm.start() }
        rule.await { !vm.state.value.loading }
        return vm
    }

    private fun run(vm: QuickActionViewModel, verb: String) {
        rule.await { vm.state.value.canRun }
        rule.onAllNodesWithText(verb).onLast().performSemanticsAction(SemanticsActions.OnClick) // the title may read the same
        // Waiting on either outcome lets a failing action end the wait too.
        rule.await { vm.state.value.result != null || vm.state.value.errorMessage != null }
    }

    @Test
    fun sendsAMessageToTheNamedChannel() {
        val vm = show(QuickActionKind.SEND_MESSAGE.action, "target" to "#General", "text" to "Hello all")
        // "#General" selects the channel named "general"; the result text below spells it
        // "#general".
        assertEquals(general, vm.state.value.selectedId)
        run(vm, "Send")
        assertEquals("Message sent to #general", vm.state.value.result)
        assertEquals("Hello all", server.chat.messages.getValue(general).single().content)
    }

    @Test
    fun sendsADirectMessagePickedFromTheList() {
        val vm = show(QuickActionKind.SEND_DM.action)
        // The human DM is the only one offered, so it is preselected.
        assertEquals(listOf(dm), vm.state.value.targets.map { it.id })
        rule.onNodeWithText("Bo").assertExists()
        rule.onNodeWithText("Message").performTextInput("Lunch?")
        run(vm, "Send")
        assertEquals(listOf("Lunch?"), server.chat.messages[dm].orEmpty().map { it.content })
        assertEquals(dm, vm.state.value.resultTargetId)
    }

    @Test
    fun asksAnAgentAndWaitsForItsReply() {
        server.agents.stepMs = 20 // the stand-in agent answers in the DM, first working, then with its reply
        val vm = show(QuickActionKind.ASK_AGENT.action, "text" to "What is the answer?")
        run(vm, "Ask")
        // The agent's reply echoes the question and reports that it read 0 earlier messages.
        val answer = "You said: What is the answer?. I read 0 earlier messages here."
        assertEquals(answer, vm.state.value.result)
        rule.onNodeWithText(answer).assertExists()
    }

    @Test
    fun anAgentThatNeverAnswersTimesOut() = runBlocking {
        server.agents.stepMs = 5_000 // its reply comes long after the wait
        try {
            // The timeout of 300 ms is far below the 5,000 ms step, so fail() is reached only if
            // askAgent returns a reply.
            actions.askAgent(agentDm, "Anyone there?", timeoutMs = 300); fail()
        } catch (e: ActionException) {
            assertEquals(ActionException.agentTimeout.message, e.message)
        }
    }

    @Test
    fun setsStatusWithANote() {
        val vm = show(QuickActionKind.SET_STATUS.action, "status" to "busy")
        // The "busy" extra preselects StatusOption.DND.
        assertEquals(StatusOption.DND, vm.state.value.status)
        // Picking Away replaces the preselected DND before running.
        rule.onNodeWithText("Away").performClick()
        rule.onNodeWithText("Status note").performTextInput("Back at 3")
        run(vm, "Set status")
        // The status is stored on the account, and the note separately in profileData's
        // customStatus.
        assertEquals("away", server.accounts.getValue(me.user.id).status)
        assertEquals("Back at 3", d.customStatus[me.user.id])
    }

    @Test
    fun runsAnActiveRoutine() {
        val daily = server.addRoutine(ws, me.user.id, "Daily digest")
        // An inactive routine is left out of the targets, as the assertion below shows.
        server.addRoutine(ws, me.user.id, "Paused one", active = false)
        val vm = show(QuickActionKind.RUN_ROUTINE.action, "target" to "daily")
        assertEquals(listOf("Daily digest"), vm.state.value.targets.map { it.title })
        run(vm, "Run")
        assertEquals("Routine 'Daily digest' started (status: queued)", vm.state.value.result)
        // Exactly one run was recorded for the routine.
        assertEquals(1, daily.runs.size)
    }

    @Test
    fun signedOutShowsTheSignedOutStateAndTheActionRefuses() {
        var opened = false
        // The SignedOut composable is checked on its own, without a view model.
        rule.setContent { SignedOut(QuickActionKind.SEND_DM, onOpenApp = { opened = true }, onCancel = {}) }
        rule.onNodeWithText("Open nzero").performClick()
        assertTrue(opened)
        signedIn = false
        // With signedIn false and a user id lambda returning null, loading must fail.
        val vm = QuickActionViewModel(actions, QuickAction(QuickActionKind.SEND_DM), { null })
        // load is called directly, without a screen or start().
        runBlocking { vm.load() }
        assertEquals(ActionException.notAuthenticated.message, vm.state.value.errorMessage)
    }
}
