/*
 * Renders CalendarContent in Robolectric over a real CalendarViewModel, ApiClient and
 * StandInServer. It walks the Google Calendar connect flow, event creation and the week view by
 * tapping text. The view model gets the base URL, the zone and today as lambdas, so date logic
 * follows the zone chosen here rather than the machine's. waitFor polls view model state while
 * letting Compose settle. listed scrolls the one scrollable list to a row before that row is
 * asserted or tapped.
 */
package com.fenraro.app.feature.calendar

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import com.fenraro.stub.calendarOf
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The calendar screens through the real view model, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarContentTest {
    /**
     * Only one setContent is allowed per test, and each test makes exactly one call.
     */
    @get:Rule val rule = createComposeRule()

    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    private val store = InMemorySessionStore()
    private val api = ApiClient({ config.apiBaseUrl }, store)
    // A zone where it is mid-morning now, so the form's default hour-long slot stays within today.
    private val zone: ZoneId = java.time.ZoneOffset.ofHours(Math.floorMod(10 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).hour + 12, 24) - 12)
    /**
     * Both are fixed once per test instance and handed to the view model, so the screen and the
     * assertions agree on the date.
     */
    private val today = LocalDate.now(zone)
    private val vm = CalendarViewModel(api, { config.baseUrl }, { zone }, { today }, scope)
    /**
     * Collects the summaries of the events passed to onJoin.
     */
    private val joined = mutableListOf<String>()

    @After fun tearDown() { scope.cancel(); server.close() }

    /**
     * Unlike rule.waitUntil, this tests view model state and puts that state in the timeout
     * message; waitForIdle between checks lets pending recomposition run.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${vm.state.value}" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /** Scrolls the calendar list to the row showing [text]. */
    private fun listed(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun connectInTheBrowserThenCreateAnEventThatTodaysListShowsAndJoins() {
        // A newly registered account starts with no calendar connected.
        runBlocking { AuthRepository(api, store, scope).register("ada@example.com", "correct horse", "Ada") }
        rule.setContent { CalendarContent(vm, onBack = {}, onJoin = { joined += it.summary }) }
        // The comparison is with false rather than a negation, so a status that is still unknown
        // keeps the loop waiting.
        waitFor("the status") { vm.state.value.isConnected == false }
        rule.onNodeWithText("Connect Google Calendar").performClick()

        // The consent page opens in the browser; the test plays Google sending it back.
        val app = ApplicationProvider.getApplicationContext<Application>()
        var opened: Intent? = null
        // nextStartedActivity returns the next intent the app started, or null if there is none
        // yet, so the loop waits for the consent page to be launched.
        waitFor("the browser") { opened = shadowOf(app).nextStartedActivity; opened != null }
        val consent = opened!!.data!!
        assertEquals("accounts.google.com", consent.host)
        // The callback URL comes from the consent URL's redirect_uri and echoes its state with a
        // fixed code.
        val back = consent.getQueryParameter("redirect_uri") + "?code=c&state=" + consent.getQueryParameter("state")
        // Calls the server's callback directly so the server records the connection; the response
        // body is closed unread.
        OkHttpClient().newCall(Request.Builder().url(back).build()).execute().close()
        // The test then waits for the view model to report the connection, not just for the tap.
        rule.onNodeWithText("I've connected").performClick()
        waitFor("connected") { vm.state.value.isConnected == true }
        listed("No events today")

        rule.onNodeWithText("+ Event").performClick()
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("Enter a title").assertExists() // refused before any request
        // Each OK tap dismisses a validation dialog so the form can be used again.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Event title").performTextInput("Standup")
        // A description holding a huddle path on this server's base URL is what makes the event
        // joinable from the list.
        rule.onNodeWithText("Description").performTextInput("${config.baseUrl}/huddle/w1/c1")
        rule.onNodeWithText("Add email").performTextInput("not-an-email")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Please enter a valid email address").assertExists()
        rule.onNodeWithText("OK").performClick()
        // All day is only checked to exist and is not toggled, so the event keeps the default
        // timed slot, which the chosen zone keeps within today.
        rule.onNodeWithText("All day").assertExists()
        // Index 0 picks the first of the nodes reading Create.
        rule.onAllNodesWithText("Create")[0].performClick()
        waitFor("the new event") { vm.state.value.events.any { it.summary == "Standup" } }
        rule.waitForIdle()

        // The Join row exists only because of the huddle link in the description; tapping it hands
        // the event to onJoin.
        listed("Join")
        rule.onNodeWithText("Join").performClick()
        assertEquals(listOf("Standup"), joined)
        // Tapping the title selects the event in the view model.
        rule.onNodeWithText("Standup").performClick()
        assertEquals("Standup", vm.state.value.selectedEvent?.summary)
    }

    @Test
    fun weekViewStepsAndADayOpensItsSheet() {
        runBlocking { AuthRepository(api, store, scope).register("bo@example.com", "correct horse", "Bo") }
        // Marks this account's calendar as connected directly on the server, skipping the consent
        // flow.
        server.calendarOf(server.userOf(store.accessToken!!)!!).connected = true
        rule.setContent { CalendarContent(vm, onBack = {}, onJoin = {}) }
        waitFor("connected") { vm.state.value.isConnected == true }
        rule.onNodeWithText("Week").performClick()
        listed("No events this week")
        // The forward arrow moves the week anchor by exactly one week.
        rule.onNodeWithText("›").performClick()
        assertEquals(today.plusWeeks(1), vm.state.value.weekAnchor)
        listed("Today")
        // Several nodes can read Today; the first one returns the anchor to today.
        rule.onAllNodesWithText("Today")[0].performClick()
        assertEquals(today, vm.state.value.weekAnchor)
        // Taps the first node showing today's day number, which opens that day's sheet with no
        // events.
        rule.onAllNodesWithText(today.dayOfMonth.toString())[0].performClick()
        rule.onNodeWithText("No events").assertExists()
        assertTrue(vm.state.value.selectedDate == today)
    }
}
