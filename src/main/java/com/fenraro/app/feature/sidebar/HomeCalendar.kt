/*
 * Shows the Home tab's list of today's calendar events and the detail sheet for an event that is
 * tapped. rememberHomeCalendar gets a CalendarViewModel keyed by user and starts a refresh of
 * upcoming events whenever the workspace id changes. HomeTab reads that state, narrows the
 * upcoming events to the current day and sends taps to openEvent. HomeCalendarDetail watches the
 * same state's selectedEvent, so opening an event in the list makes the sheet appear; closeEvent
 * and the join action drive it from there.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.calendar.CalendarEventDetailSheet
import com.fenraro.app.feature.calendar.CalendarViewModel
import com.fenraro.app.ui.theme.NzeroColors
import kotlinx.coroutines.launch

/** The workspace's calendar view model, with today's upcoming events loaded. */
@Composable
fun rememberHomeCalendar(env: SidebarEnv): CalendarViewModel {
    val container = env.container
    // The key includes the user id, so a different signed-in user gets a fresh view model. The
    // base URL is passed as a lambda, so it is read whenever the factory calls it rather than
    // captured now.
    val vm: CalendarViewModel = viewModel(
        key = "home-calendar-${env.user.id}",
        factory = CalendarViewModel.factory(container.apiClient, { container.serverConfig.baseUrl }),
    )
    // Keyed on the workspace id: the refresh runs on first composition and again each time the
    // workspace changes, but not on plain recomposition.
    LaunchedEffect(env.workspace.id) { RefreshUpcomingEvents()(vm) }
    return vm
}

/** Home: today's events; tapping one opens its detail, from which its meeting can be joined. */
@Composable
fun HomeTab(env: SidebarEnv, state: SidebarState) {
    val calendar = rememberHomeCalendar(env)
    val cal by calendar.state.collectAsStateWithLifecycle()
    // Recomputed on each recomposition from the current day and whatever upcoming events have
    // loaded.
    val today = calendar.eventsFor(calendar.currentDay(), cal.upcomingEvents)
    Column(Modifier.fillMaxSize()) {
        WorkspaceHeader(env)
        LazyColumn(Modifier.fillMaxSize()) {
            item { SidebarSectionHeader("Today") }
            // Until upcomingLoaded is set, an empty list only means the fetch has not finished, so
            // the note says Loading instead of claiming an empty day.
            if (today.isEmpty()) item { SidebarEmpty(if (cal.upcomingLoaded) "Nothing on your calendar today" else "Loading…") }
            // Rows are keyed by event id, so they keep their identity when the list changes.
            items(today, key = { "e-${it.id}" }) { event ->
                Column(Modifier.fillMaxWidth().clickable { calendar.openEvent(event) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(event.summary.ifBlank { "(No title)" }, style = MaterialTheme.typography.bodyLarge)
                    Text(event.timeRange(calendar.zoneId), color = NzeroColors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // Composed beside the list, outside the Column; it draws nothing while no event is selected.
    HomeCalendarDetail(env, calendar)
}

/** The open event's detail sheet; Join goes through the calendar's meeting join. */
@Composable
fun HomeCalendarDetail(env: SidebarEnv, calendar: CalendarViewModel) {
    val cal by calendar.state.collectAsStateWithLifecycle()
    // With no selected event, the early return drops the sheet from composition.
    val event = cal.selectedEvent ?: return
    val context = LocalContext.current
    CalendarEventDetailSheet(
        event = event,
        zone = calendar.zoneId,
        onDismiss = calendar::closeEvent,
        onJoin = { e -> env.scope.launch(block = JoinEventMeeting(calendar, e, env, context)) },
        joining = cal.isJoiningMeeting,
        error = cal.meetingError,
    )
}
