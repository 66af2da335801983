/*
 * Tests CalendarViewModel without a UI against StandInServer, with the zone fixed to Europe/Paris
 * and today held in a var, so the view model's dates never depend on the clock. connected signs
 * up, takes the consent URL from connectUrl, parses its query by hand, and calls the redirect with
 * a fixed code and the echoed state. It then refreshes so the view model picks up the new status.
 * create passes zone-free local date-times to createEvent, which validates them and reports
 * success as a Boolean. The tests cover connecting, month and week grids, the upcoming window,
 * all-day events and meeting links.
 */
package com.fenraro.app.feature.calendar

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import java.net.URI
import java.time.LocalDate
import java.time.YearMonth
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calendar view model against the stand-in server: connect, grids, upcoming, create, meetings. */
class CalendarViewModelTest {
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    private val store = InMemorySessionStore()
    private val api = ApiClient({ config.apiBaseUrl }, store)
    private val paris = ZoneId.of("Europe/Paris")
    /**
     * A var so the current date could be moved; the lambda reads it on every call.
     */
    private var today = LocalDate.of(2026, 3, 10)
    private val vm = CalendarViewModel(api, { config.baseUrl }, { paris }, { today }, scope)

    @After fun tearDown() { scope.cancel(); server.close() }

    private suspend fun signUp() = AuthRepository(api, store, scope).register("ada@example.com", "correct horse", "Ada")

    /** Signs up, then connects the calendar the way the browser would after consent. */
    private suspend fun connected(signUp: Boolean = true) {
        if (signUp) signUp()
        val consent = URI(vm.connectUrl()!!)
        // Splits the raw query on & and the first =, then URL-decodes each value; a pair without =
        // maps to itself, because substringAfter returns the whole string when the delimiter is
        // missing.
        val params = consent.rawQuery.split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // getValue fails the test if redirect_uri is absent, while a missing state is concatenated
        // as the text null.
        OkHttpClient().newCall(Request.Builder().url(params.getValue("redirect_uri") + "?code=c&state=" + params["state"]).build()).execute().close()
        // Refresh after the callback so the view model's status reflects the connection.
        vm.refresh()
    }

    /**
     * Start and end are parsed as LocalDateTime with no zone attached.
     */
    private suspend fun create(title: String, start: String, end: String, allDay: Boolean = false, description: String = "") =
        vm.createEvent(NewCalendarEvent(title, description, allDay, java.time.LocalDateTime.parse(start), java.time.LocalDateTime.parse(end)))

    @Test
    fun connectOpensGoogleConsentThenStatusAndDisconnect() = runBlocking {
        signUp()
        vm.refresh()
        // A new sign-up starts disconnected.
        assertEquals(false, vm.state.value.isConnected)
        assertTrue(vm.connectUrl()!!.startsWith("https://accounts.google.com/"))
        // Checking status before the callback still reports disconnected.
        vm.checkStatus()
        assertEquals(false, vm.state.value.isConnected) // consent not given yet

        connected(signUp = false)
        assertEquals(true, vm.state.value.isConnected)
        assertTrue(vm.disconnect())
        vm.refresh()
        assertEquals(false, vm.state.value.isConnected)
    }

    @Test
    fun onlyAnHttpsGoogleAccountsAddressCountsAsConsent() {
        // Host matching ignores case, and an explicit port 443 is accepted.
        assertTrue(CalendarViewModel.isGoogleConsentUrl("https://ACCOUNTS.google.com:443/o/oauth2/v2/auth"))
        // Plain http, a host that only begins with the Google host, and a user-info part before
        // the host are each refused.
        assertFalse(CalendarViewModel.isGoogleConsentUrl("http://accounts.google.com/o"))
        assertFalse(CalendarViewModel.isGoogleConsentUrl("https://accounts.google.com.evil.example/o"))
        assertFalse(CalendarViewModel.isGoogleConsentUrl("https://x@accounts.google.com/o"))
    }

    @Test
    fun monthAndWeekGridsStepAndListADaysEventsByStartTime() = runBlocking {
        connected()
        assertTrue(create("Late", "2026-03-12T16:00", "2026-03-12T17:00"))
        assertTrue(create("Early", "2026-03-12T08:30", "2026-03-12T09:00"))
        assertTrue(create("April", "2026-04-02T10:00", "2026-04-02T11:00"))

        // single also fails if the grid holds that date more than once.
        val day = vm.monthDays().single { it.date == LocalDate.of(2026, 3, 12) }
        assertEquals(listOf("Early", "Late"), day.events.map { it.summary })
        assertEquals(listOf("Early", "Late"), vm.eventsFor(LocalDate.of(2026, 3, 12)).map { it.summary })
        // upcomingEvents orders by start time across months.
        assertEquals(listOf("Early", "Late", "April"), vm.upcomingEvents().map { it.summary })

        vm.setViewMode(CalendarViewMode.WEEK)
        // Four week steps from the fixed today reach the next month, and month follows the week
        // shown; one step back returns to the earlier month.
        vm.next(); vm.next(); vm.next(); vm.next()
        assertEquals(YearMonth.of(2026, 4), vm.state.value.month)
        vm.previous()
        assertEquals(YearMonth.of(2026, 3), vm.state.value.month)
        assertTrue(vm.weekDays().any { d -> d.events.any { it.summary == "April" } })
        vm.goToToday()
        assertEquals(today, vm.state.value.weekAnchor)
        vm.setViewMode(CalendarViewMode.MONTH)
        // In month view, previous steps a whole month back from the current month.
        vm.previous()
        assertEquals(YearMonth.of(2026, 2), vm.state.value.month)
    }

    @Test
    fun upcomingCardHoldsTheNextFourteenDays() = runBlocking {
        connected()
        create("Soon", "2026-03-11T10:00", "2026-03-11T11:00")
        create("Later", "2026-03-30T10:00", "2026-03-30T11:00")
        // refreshUpcoming fills a separate list and sets upcomingLoaded.
        vm.refreshUpcoming()
        assertTrue(vm.state.value.upcomingLoaded)
        // An event one day ahead falls inside the fourteen-day window; one twenty days ahead does
        // not.
        assertEquals(listOf("Soon"), vm.state.value.upcomingEvents.map { it.summary })
    }

    @Test
    fun createRefusesAMissingTitleAndAnEndBeforeTheStartAndSendsAllDayDates() = runBlocking {
        connected()
        // A blank title is refused first, with its own message.
        assertFalse(create(" ", "2026-03-12T10:00", "2026-03-12T11:00"))
        assertEquals("Enter a title", vm.state.value.error)
        // An end equal to the start counts as not after it.
        assertFalse(create("Oops", "2026-03-12T10:00", "2026-03-12T10:00"))
        assertEquals("End time must be after start time", vm.state.value.error)
        // For all-day events, an end day before the start day is also refused.
        assertFalse(create("Oops", "2026-03-13T00:00", "2026-03-12T00:00", allDay = true))

        assertTrue(create("Offsite", "2026-03-12T00:00", "2026-03-13T00:00", allDay = true))
        // single also shows that none of the refused attempts reached the server.
        val offsite = vm.state.value.events.single()
        assertTrue(offsite.allDay)
        assertEquals("2026-03-12", offsite.start) // noon UTC keeps the date
        assertEquals("2026-03-14", offsite.end) // exclusive end
        // A successful create clears the error left by the refused attempts.
        assertNull(vm.state.value.error)
    }

    @Test
    fun joinAMeetingInAHuddleOrByItsLink() = runBlocking {
        connected()
        // A huddle link on this server's base URL with a video flag, embedded in prose with a
        // trailing period.
        val huddle = "${config.baseUrl}/huddle/w1/c9?video=1"
        create("Standup", "2026-03-10T09:00", "2026-03-10T09:15", description = "Join: $huddle.")
        create("Vendor", "2026-03-10T11:00", "2026-03-10T12:00", description = "https://meet.example.com/abc")
        // Both events share a day, so sorting the start strings orders them by time.
        val (standup, vendor) = vm.state.value.events.sortedBy { it.start }

        // The trailing period in the description is not part of the parsed URL.
        assertEquals(huddle, standup.meetingUrl)
        // Same workspace: the action carries the workspace, the channel, the title and the video
        // flag.
        assertEquals(MeetingAction.OpenChannel("w1", "c9", "Standup", withVideo = true), vm.openMeeting(standup, "w1"))
        // A different workspace yields no action and sets meetingError instead.
        assertNull(vm.openMeeting(standup, "w2"))
        assertEquals("This meeting is in another workspace. Switch to it to join.", vm.state.value.meetingError)
        assertNull(vendor.meetingUrl) // not a huddle path and no meeting_link
        // A meetingLink on the event takes the External path.
        val external = standup.copy(meetingLink = "https://meet.example.com/abc")
        assertEquals(MeetingAction.External("https://meet.example.com/abc"), vm.openMeeting(external, "w1"))
        // A huddle path on another host is not parsed as a meeting link.
        assertNull(CalendarMeetingLink.parse("https://other.example/huddle/w1/c9", config.baseUrl))
    }
}
