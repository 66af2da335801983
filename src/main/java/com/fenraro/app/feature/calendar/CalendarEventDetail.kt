package com.fenraro.app.feature.calendar

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenraro.app.app.AppContainer
import com.fenraro.app.feature.huddle.HuddleLauncher
import com.fenraro.app.feature.sidebar.ConversationRef
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "Tuesday, February 24" in the user's [zone]. A multi-day event renders both days
 * joined by an en dash (an all-day end date is exclusive, so the last day is end − 1).
 */
fun eventDateLine(
    event: CalendarEvent,
    zone: ZoneId,
    locale: Locale = Locale.getDefault(),
): String {
    val fmt = DateTimeFormatter.ofPattern("EEEE, MMMM d", locale)
    // With no start day the line is empty, and the sheet then drops the date row entirely.
    val first = event.startDay(zone) ?: return ""
    if (event.allDay) {
        // All-day end is exclusive: start 2024-02-24, end 2024-02-26 gives last day Feb 25;
        // take(10) keeps just the yyyy-MM-dd part, and an unparseable end falls back to the single
        // start day.
        val last = runCatching { LocalDate.parse(event.end.take(10)).minusDays(1) }.getOrNull()
        // A one-day all-day event has last equal to first, so only a strictly later last day gets
        // the range form.
        if (last != null && last.isAfter(first)) return "${fmt.format(first)} – ${fmt.format(last)}"
    }
    return fmt.format(first)
}

/**
 * The event's time range in [zone], plus a zone note in parentheses for timed events
 * when [CalendarUpcoming.zoneNote] reports one for [zone] against the [device] zone.
 */
fun eventTimeLine(
    event: CalendarEvent,
    zone: ZoneId,
    device: ZoneId = ZoneId.systemDefault(),
): String {
    val base = event.timeRange(zone)
    // All-day events carry no clock time, so a zone note would only add noise.
    if (event.allDay) return base
    val note = CalendarUpcoming.zoneNote(zone, device)
    // The note appears only when zoneNote returns one, e.g. "10:00 – 11:00 (note)".
    return if (note != null) "$base ($note)" else base
}

/**
 * Join [event]'s meeting from its popup, whatever it links: opens an external meeting
 * URL, or opens the channel/DM and starts its huddle in-app.
 * Returns true when something opened, false when there was nothing to join.
 */
suspend fun joinCalendarMeeting(
    viewModel: CalendarViewModel,
    event: CalendarEvent,
    container: AppContainer,
    workspaceId: String?,
    onSessionCreated: (ConversationRef) -> Unit,
    onOpenUrl: (String) -> Unit,
): Boolean = when (val action = viewModel.openMeeting(event, workspaceId)) {
    is MeetingAction.External -> {
        onOpenUrl(action.url)
        true
    }
    is MeetingAction.OpenChannel -> {
        // The conversation is opened before the huddle starts, so the huddle begins with its
        // channel or DM already on screen.
        onSessionCreated(
            ConversationRef(
                action.channelId,
                action.name,
                action.isDM,
                action.isPrivate,
            ),
        )
        HuddleLauncher.start(
            container,
            action.channelId,
            action.name,
            action.isDM,
            action.withVideo,
            action.workspaceId,
        )
        true
    }
    // A null action means the event links nothing joinable; the caller gets false and nothing
    // opens.
    null -> false
}

/**
 * Event popup — title, date, time (in the event's own timezone), location, description,
 * and a row of Join / View in Google Calendar / Close buttons.
 *
 * @param onJoin when non-null and the event has a [CalendarEvent.meetingUrl], a “Join”
 *   button is shown that joins the meeting from here.
 * @param joining true while the join is loading (disables Join; the label reads
 *   “Joining…”).
 * @param error an error message, shown in red below the buttons.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CalendarEventDetailSheet(
    event: CalendarEvent,
    zone: ZoneId,
    onDismiss: () -> Unit,
    onJoin: ((CalendarEvent) -> Unit)?,
    onClose: (() -> Unit)? = null,
    joining: Boolean = false,
    error: String? = null,
) {
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Scroll long details (description etc.) so they can't overflow the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank summary still gets a visible title rather than an empty heading.
            Text(
                event.summary.ifBlank { "(No title)" },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Empty lines are skipped rather than rendered as blank Text rows.
            eventDateLine(event, zone).takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            eventTimeLine(event, zone).takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Blank location or description strings count as absent.
            event.location?.takeIf { it.isNotBlank() }?.let {
                Text("📍 $it", style = MaterialTheme.typography.bodyMedium)
            }
            event.description?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it.trim(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Join, View in Google Calendar and Close share one wrapping row.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 8.dp),
            ) {
                // Join needs both a handler and a meeting URL; while joining it stays visible but
                // disabled so a second tap can't start another join.
                if (onJoin != null && event.meetingUrl != null) {
                    Button(onClick = { onJoin(event) }, enabled = !joining) {
                        Text(if (joining) "Joining…" else "Join")
                    }
                }
                // The event's full Google Calendar page. Only an https link opens out to the browser.
                event.htmlLink?.takeIf { it.startsWith("https://") }?.let {
                    OutlinedButton(onClick = { openInBrowser(context, it) }) { Text("View in Google Calendar") }
                }
                // Close is optional because dragging or tapping outside already calls onDismiss.
                if (onClose != null) {
                    TextButton(onClick = onClose) { Text("Close") }
                }
            }
            // The error shows under the buttons, so it stays next to the Join action that caused
            // it.
            error?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
