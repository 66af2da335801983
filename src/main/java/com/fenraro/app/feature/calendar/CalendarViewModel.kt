package com.fenraro.app.feature.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class CalendarViewModel(
    private val api: ApiClient,
    private val serverBaseUrl: () -> String,
    private val zone: () -> ZoneId = SystemZone,
    private val today: () -> LocalDate = { LocalDate.now(zone()) },
    /** Scope for [launch]; the ViewModel scope is used when this is null. */
    private val backgroundScope: CoroutineScope? = null,
) : ViewModel() {
    // Month and week anchor both start from today in the injected zone.
    private val _state = MutableStateFlow(CalendarState(month = YearMonth.from(today()), weekAnchor = today()))
    val state: StateFlow<CalendarState> = _state.asStateFlow()

    // Separate counters, so an upcoming fetch never supersedes a month load or the other way
    // round.
    private var loadGeneration = 0
    private var upcomingGeneration = 0

    /** The zone the grid buckets by, read live on every access. */
    val zoneId: ZoneId get() = zone()

    /** Today in the current zone — a live read, not captured state. */
    fun currentDay(): LocalDate = today()

    /** Run `block` on the injected [backgroundScope], falling back to the ViewModel scope. */
    fun launch(block: suspend CalendarViewModel.() -> Unit) {
        (backgroundScope ?: viewModelScope).launch { block() }
    }

    /** Events starting on [date] (in the injected zone), start ascending. */
    fun eventsFor(date: LocalDate, events: List<CalendarEvent> = _state.value.events): List<CalendarEvent> {
        val z = zone()
        return events.filter { it.startDay(z) == date }.sortedWith(DayEventStartOrder(z))
    }

    /** Today's events, start ascending. */
    fun todayEvents(s: CalendarState = _state.value): List<CalendarEvent> = eventsFor(today(), s.events)

    /** Up to 10 events starting after today, earliest first. Events with no local start
     *  day are excluded. */
    fun upcomingEvents(s: CalendarState = _state.value): List<CalendarEvent> {
        val z = zone()
        val tomorrow = today().plusDays(1)
        // Strictly after today: today's events are left to `todayEvents`.
        return s.events
            .filter { e -> e.startDay(z)?.let { !it.isBefore(tomorrow) } == true }
            .sortedWith(UpcomingEventStartOrder(z))
            .take(10)
    }

    /** The 42-cell month grid with each cell's events bucketed. */
    fun monthDays(s: CalendarState = _state.value): List<CalendarDay> {
        // 42 cells are six full weeks, enough for any month whatever weekday it starts on. Leading
        // and trailing days belong to the neighbouring months.
        val gridStart = CalendarDates.startOfWeek(s.month.atDay(1))
        val byDay = bucket(s.events)
        val today = today()
        return (0 until 42).map { i ->
            val d = gridStart.plusDays(i.toLong())
            // Cells outside `s.month` are marked not current; their events still come from the
            // same buckets.
            CalendarDay(d, YearMonth.from(d) == s.month, d == today, byDay[d].orEmpty())
        }
    }

    /** The 7 cells of the week anchored at [CalendarState.weekAnchor]'s week. */
    fun weekDays(s: CalendarState = _state.value): List<CalendarDay> {
        val start = CalendarDates.startOfWeek(s.weekAnchor)
        val byDay = bucket(s.events)
        val today = today()
        return (0 until 7).map {
            val d = start.plusDays(it.toLong())
            // Every week cell counts as in-month.
            CalendarDay(d, isCurrentMonth = true, isToday = d == today, events = byDay[d].orEmpty())
        }
    }

    /** Bucket events by their start date, each list start-ascending. Events with no
     *  local start day are excluded from the grid. */
    private fun bucket(events: List<CalendarEvent>): Map<LocalDate, List<CalendarEvent>> {
        val z = zone()
        // Events whose start day is null are dropped here instead of being bucketed.
        return events.mapNotNull { e -> e.startDay(z)?.let { it to e } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, v) -> v.sortedWith(BucketEventStartOrder(z)) }
    }

    /** Status first (so `isConnected` is set), then the current window's events only
     *  when connected. */
    suspend fun refresh() {
        // `loadEvents` returns early unless `isConnected` is true, so status must be settled
        // first.
        checkStatus()
        loadEvents()
    }

    /** `GET /calendar/status` → `isConnected`/`needsReconnect`. A network failure while
     *  already connected keeps the connection and shows an error; any other failure
     *  marks the calendar as disconnected. */
    suspend fun checkStatus() {
        try {
            val status = api.request("GET", "/calendar/status", CalendarStatus.serializer())
            _state.update { it.copy(isConnected = status.connected, needsReconnect = status.needsReconnect == true) }
        } catch (e: ApiException) {
            _state.update {
                // A network blip while already connected keeps `isConnected` and only surfaces a
                // message. Any other ApiException, or any failure while not yet connected, flips
                // the calendar to disconnected.
                if (it.isConnected == true && e is ApiException.Network) {
                    it.copy(error = e.userMessage)
                } else {
                    it.copy(isConnected = false)
                }
            }
        }
    }

    /** `GET /calendar/events/list` over the rendered ±1-month window (ISO bounds as
     *  `time_min`/`time_max`). A later load supersedes an in-flight one. */
    suspend fun loadEvents() {
        val current = _state.value
        if (current.isConnected != true) return
        // Each call takes a new number. Only the call still holding the newest number may write
        // events, errors or the loading flag, so a slow older response cannot overwrite a newer
        // month.
        val generation = ++loadGeneration
        val from = zone()
        val month = current.month.atDay(1)
        // The window runs from the first of the previous month to the first of the month after
        // next. For a shown March that is Feb 1 00:00 to May 1 00:00 in the current zone, so the
        // grid's spill-over days from the adjacent months also get events.
        val min = month.minusMonths(1).atStartOfDay(from).toInstant()
        val max = month.plusMonths(2).atStartOfDay(from).toInstant()
        val query = "time_min=${min.toString().enc()}&time_max=${max.toString().enc()}"

        _state.update { it.copy(eventsLoading = true) }
        try {
            val events = api.request(
                "GET",
                "/calendar/events/list?$query",
                CalendarEventsResponse.serializer(),
            ).events
            // Only publish the result of the newest load.
            if (generation == loadGeneration) {
                _state.update { it.copy(events = events, error = null) }
            }
        } catch (e: ApiException) {
            if (generation == loadGeneration) {
                _state.update { it.copy(error = e.userMessage) }
            }
        } finally {
            // Gated too, so a superseded load finishing first does not clear the spinner while the
            // newest load is still running.
            if (generation == loadGeneration) {
                _state.update { it.copy(eventsLoading = false) }
            }
        }
    }

    /** Fetch the events from the start of today through the next 14 days for the
     *  upcoming card, independent of the rendered month. Only the newest fetch is
     *  published (gated on [upcomingGeneration]); a failure marks the list as loaded
     *  while keeping the events already held. Skipped when not connected. */
    suspend fun loadUpcoming() {
        if (_state.value.isConnected != true) return
        val generation = ++upcomingGeneration
        val z = zone()
        val day = today()
        // Fourteen days starting at today's local midnight; the end is midnight of day 14.
        val min = day.atStartOfDay(z).toInstant()
        val max = day.plusDays(14).atStartOfDay(z).toInstant()
        val query = "time_min=${min.toString().enc()}&time_max=${max.toString().enc()}"
        try {
            val events = api.request(
                "GET",
                "/calendar/events/list?$query",
                CalendarEventsResponse.serializer(),
            ).events
            if (generation == upcomingGeneration) {
                _state.update { it.copy(upcomingEvents = events, upcomingLoaded = true) }
            }
        } catch (e: ApiException) {
            if (generation == upcomingGeneration) {
                // A failure marks the list as loaded without touching `upcomingEvents`, so the
                // card shows what it had instead of spinning.
                _state.update { it.copy(upcomingLoaded = true) }
            }
        }
    }

    /** Re-check connection status, then load the upcoming events. */
    suspend fun refreshUpcoming() {
        checkStatus()
        loadUpcoming()
    }

    /** `GET /calendar/connect` → the Google consent URL, or null with an error set on
     *  [CalendarState.error]. */
    suspend fun connectUrl(): String? {
        val url = try {
            api.request("GET", "/calendar/connect", CalendarConnectResponse.serializer()).url
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to get connect URL") }
            return null
        }
        // The URL from the server is only returned if it points to the Google accounts host;
        // anything else is refused with an error.
        if (!isGoogleConsentUrl(url)) {
            _state.update { it.copy(error = "Unexpected Google sign-in address") }
            return null
        }
        return url
    }

    /** `DELETE /calendar/disconnect` — clears the connection + event list. Reports
     *  whether it succeeded; a failure sets an error message. */
    suspend fun disconnect(): Boolean {
        return try {
            api.send("DELETE", "/calendar/disconnect")
            // Events are cleared with the connection so the grid shows nothing for a disconnected
            // account.
            _state.update { it.copy(isConnected = false, events = emptyList()) }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to disconnect calendar") }
            false
        }
    }

    /** `POST /calendar/events/create`, then reload the events. An all-day event sends
     *  noon UTC of its start date and of the day after its end date (exclusive end); a
     *  timed event sends offsets in the current zone, plus `time_zone` for region ids. */
    suspend fun createEvent(event: NewCalendarEvent): Boolean {
        validate(event)?.let { message ->
            _state.update { it.copy(error = message) }
            return false
        }
        val zone = zone()
        val fmt = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val body = buildJsonObject {
            put("title", event.title.trim())
            if (event.description.isNotBlank()) put("description", event.description)
            if (event.allDay) {
                // All-day bounds are sent as noon UTC. Noon stays on the same calendar date for
                // any offset between -12:00 and +12:00, so the date survives conversion. The end
                // is the day after the last day, as an exclusive bound: a one-day event on D sends
                // D 12:00Z to D+1 12:00Z.
                put("start_time", noonUtc(event.start.toLocalDate()))
                put("end_time", noonUtc(event.end.toLocalDate().plusDays(1)))
            } else {
                put("start_time", event.start.atZone(zone).toOffsetDateTime().format(fmt))
                put("end_time", event.end.atZone(zone).toOffsetDateTime().format(fmt))
                // Region ids such as "Europe/Paris" contain a slash. Fixed-offset ids such as "Z"
                // or "+02:00" do not, and for those only the offsets in the times are sent.
                if ('/' in zone.id) put("time_zone", zone.id)
            }
            put("all_day", event.allDay)
            if (event.location.isNotBlank()) put("location", event.location.trim())
            if (event.attendeeEmails.isNotEmpty()) {
                putJsonArray("attendee_emails") { event.attendeeEmails.forEach { add(JsonPrimitive(it)) } }
            }
        }
        // Clears any old error so a stale message is not shown while saving.
        _state.update { it.copy(saving = true, error = null) }
        return try {
            api.send("POST", "/calendar/events/create", body)
            // `loadEvents` catches its own ApiException, so a failed reload still returns true
            // here; the create itself succeeded.
            loadEvents()
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
            false
        } finally {
            _state.update { it.copy(saving = false) }
        }
    }

    // ---- Meetings ------------------------------------------------------------

    /** Validate-then-open a huddle event, or open a non-huddle link externally.
     *  Returns the [MeetingAction] for the host to perform. Guards double-tap with
     *  [CalendarState.isJoiningMeeting]; a server/workspace mismatch or a failed
     *  validation writes [CalendarState.meetingError]. */
    suspend fun openMeeting(event: CalendarEvent, currentWorkspaceId: String?): MeetingAction? {
        // Returns at once while a join is in flight, so a second tap starts no second validation.
        if (_state.value.isJoiningMeeting) return null
        val url = event.meetingUrl ?: return null
        val path = runCatching { URI(url).path ?: "" }.getOrDefault("")
        // A URL that fails to parse, or has no path, yields "" and is handed out as an external
        // link.
        if (!path.startsWith("/huddle/")) return MeetingAction.External(url)

        // The link must be this server's huddle path.
        val link = CalendarMeetingLink.parse(url, serverBaseUrl())
        if (link == null) {
            _state.update {
                it.copy(meetingError = "This meeting is on another server or uses an unsupported link. Open the matching server to join.")
            }
            return null
        }
        // A null current workspace never matches a parsed link, so joining needs a selected
        // workspace.
        if (link.workspaceId != currentWorkspaceId) {
            _state.update { it.copy(meetingError = "This meeting is in another workspace. Switch to it to join.") }
            return null
        }

        // Set only after the link checks pass, and cleared in `finally` on every path that set it.
        _state.update { it.copy(isJoiningMeeting = true) }
        try {
            val meeting = api.request(
                "POST",
                "/calendar/validate-huddle/${link.workspaceId}/${link.channelId}/",
                MeetingValidation.serializer(),
            )
            // The channel lookup is best effort. When it fails, `isPrivate` and `isDm` both come
            // out false, and the join still proceeds from the validated meeting.
            val channel = try {
                api.request("GET", "/channels/${link.channelId}/", Channel.serializer())
            } catch (_: ApiException) {
                null
            }
            return MeetingAction.OpenChannel(
                workspaceId = link.workspaceId,
                channelId = link.channelId,
                name = meeting.channelName.ifBlank { event.summary },
                withVideo = link.withVideo,
                isPrivate = channel?.type == "private",
                isDM = channel?.type == "dm" || channel?.type == "group_dm",
            )
        } catch (e: ApiException) {
            _state.update { it.copy(meetingError = e.userMessage) }
            return null
        } finally {
            _state.update { it.copy(isJoiningMeeting = false) }
        }
    }

    // ---- Navigation / selection ----------------------------------------------

    fun setViewMode(mode: CalendarViewMode) = _state.update { it.copy(viewMode = mode) }

    /** Step the visible window one month (month mode) or one week (week mode). */
    fun previous() = shift(-1)

    fun next() = shift(1)

    private fun shift(by: Long) {
        val beforeMonth = _state.value.month
        _state.update {
            if (it.viewMode == CalendarViewMode.MONTH) {
                val m = it.month.plusMonths(by)
                // Month mode resets the week anchor to the 1st, so switching to week mode shows
                // that month's first week.
                it.copy(month = m, weekAnchor = m.atDay(1))
            } else {
                val a = it.weekAnchor.plusWeeks(by)
                // In week mode the month follows the anchor, so crossing a month boundary moves
                // `month` too.
                it.copy(month = YearMonth.from(a), weekAnchor = a)
            }
        }
        // Only a month change needs a new event load.
        if (_state.value.month != beforeMonth) {
            launch { loadEvents() }
        }
    }

    fun goToToday() {
        val t = today()
        val beforeMonth = _state.value.month
        _state.update { it.copy(month = YearMonth.from(t), weekAnchor = t) }
        // A cross-month jump needs its own load; a same-month jump reuses the held data.
        if (_state.value.month != beforeMonth) {
            launch { loadEvents() }
        }
    }

    fun selectDate(date: LocalDate?) = _state.update { it.copy(selectedDate = date) }

    fun openEvent(event: CalendarEvent) =
        _state.update { it.copy(selectedEvent = event, selectedDate = null, meetingError = null) }

    fun closeEvent() = _state.update { it.copy(selectedEvent = null, meetingError = null) }

    fun clearError() = _state.update { it.copy(error = null) }

    // Dismisses the meeting error on its own, separate from clearError.
    fun clearMeetingError() = _state.update { it.copy(meetingError = null) }

    companion object {
        /**
         * Exactly one '@', no whitespace, and at least one dot after the '@'.
         */
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /**
         * Instant strings contain ':' (and '+' can appear). Encoding keeps the query parameters
         * intact; ':' becomes %3A.
         */
        private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

        /** True only for an `https` URL on the Google accounts host (scheme and host
         *  compared case-insensitively), with no user info and no port other than 443. */
        fun isGoogleConsentUrl(url: String): Boolean {
            // An unparsable URL is rejected. A URI with no host gives a null `host`, which
            // compares unequal, so it is rejected too.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("accounts.google.com", ignoreCase = true) &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443)
        }

        /** Lenient email shape check: something@domain.tld. */
        fun isValidEmail(email: String): Boolean = EMAIL.matches(email.trim())

        // Noon UTC on the given date as an ISO offset date-time string.
        private fun noonUtc(date: LocalDate): String = date.atTime(12, 0).atOffset(ZoneOffset.UTC)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        /** Guard a [NewCalendarEvent] before hitting the network: a title is required, an
         *  all-day range mustn't end before it starts, a timed range must end after it
         *  starts, and every attendee email must look valid. Null when the event is valid. */
        fun validate(event: NewCalendarEvent): String? = when {
            event.title.isBlank() -> "Enter a title"
            // All-day ranges compare dates only, so a single-day event with equal start and end is
            // allowed.
            event.allDay && event.end.toLocalDate().isBefore(event.start.toLocalDate()) ->
                "End date must not be before the start date"
            // Timed ranges need a strictly later end; a zero-length event is refused.
            !event.allDay && !event.end.isAfter(event.start) -> "End time must be after start time"
            event.attendeeEmails.any { !isValidEmail(it) } -> "Please enter a valid email address"
            else -> null
        }

        fun factory(
            api: ApiClient,
            serverBaseUrl: () -> String,
            zone: () -> ZoneId = FactorySystemZone,
        ): ViewModelProvider.Factory = CalendarViewModelFactory(api, serverBaseUrl, zone)
    }
}
