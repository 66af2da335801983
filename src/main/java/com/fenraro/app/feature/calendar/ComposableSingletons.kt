package com.fenraro.app.feature.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once and held in a val, so passing it as slot content hands Compose the
 * same instance every time, which lets a caller skip recomposing that slot when nothing else
 * changed.
 */
internal object CalendarScreenComposables {

    // Screen title text
    val calendarTitleLambda: @Composable () -> Unit = @Composable {
        Text("Calendar")
    }

    // Back arrow label
    val backArrowLambda: @Composable () -> Unit = @Composable {
        Text("←", style = MaterialTheme.typography.titleLarge)
    }

    // "Refresh" label
    val refreshLambda: @Composable () -> Unit = @Composable {
        Text("Refresh")
    }

    // "Disconnect Google Calendar" label, drawn in the error color
    val disconnectLambda: @Composable () -> Unit = @Composable {
        Text("Disconnect Google Calendar", color = MaterialTheme.colorScheme.error)
    }

    // TextButton content for adding an event
    val addEventFabLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Event")
    }

    // Overflow menu label
    val overflowMenuLambda: @Composable () -> Unit = @Composable {
        Text("⋯", style = MaterialTheme.typography.titleLarge)
    }

    // Button content for connecting Google Calendar
    val connectButtonTextLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("Connect Google Calendar")
    }

    // TextButton content for adding an event
    val addEventButtonTextLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Event")
    }

    // TextButton label "‹"
    val prevMonthBtnLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("‹", style = MaterialTheme.typography.titleLarge)
    }

    // TextButton label "›"
    val nextMonthBtnLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("›", style = MaterialTheme.typography.titleLarge)
    }

    // TextButton label "Today"
    val todayBtnLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("Today")
    }

    // item {} content: weekday header row
    val weekdayHeaderItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        WeekdayHeader()
    }

    // item {} content: divider with top padding
    val dividerItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }

    // item {} content: "Today" section title
    val sectionTodayItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle("Today")
    }

    // item {} content: placeholder when there are no events today
    val noEventsTodayItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        // Horizontal padding only, 16.dp, so this line keeps the indent of the list rows around
        // it.
        Text(
            "No events today",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }

    // item {} content: "Upcoming" section title
    val sectionUpcomingItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle("Upcoming")
    }

    // item {} content: placeholder when there are no events this week
    val noEventsWeekItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        // fillMaxWidth is needed for TextAlign.Center to show, because a text sized to its own
        // content has no spare width to center within.
        Text(
            "No events this week",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        )
    }

    // OutlinedButton content "Join"
    val joinButtonLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("Join")
    }

    // TextButton content "↗"
    val externalLinkTextLambda: @Composable RowScope.() -> Unit = @Composable {
        Text("↗")
    }
}

// Keyed, cached text lambdas used by CreateEventScreen's buttons, labels and dialogs.
@Suppress("ktlint:standard:class-naming")
internal object CreateEventScreenComposables {
    /**
     * Each label is one lambda instance, created once; it captures no state and its text never
     * changes.
     */
    internal val newEventTitle: @Composable () -> Unit = {
        Text(text = "New Event")
    }
    internal val closeIcon: @Composable () -> Unit = {
        Text(text = "✕")
    }
    /**
     * The RowScope receiver matches the content slot of a Material3 button, so this value can be
     * passed directly as button content. A plain () -> Unit would not fit that parameter.
     */
    internal val createLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Create")
    }
    internal val titleFieldLabel: @Composable () -> Unit = {
        Text(text = "Event title")
    }
    internal val locationFieldLabel: @Composable () -> Unit = {
        Text(text = "Location")
    }
    internal val descriptionFieldLabel: @Composable () -> Unit = {
        Text(text = "Description")
    }
    internal val removeAttendeeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }
    internal val attendeeFieldLabel: @Composable () -> Unit = {
        Text(text = "Add email")
    }
    internal val addAttendeeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }
    internal val dateOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    internal val dateCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    /**
     * This "OK" repeats the ones at 84 and 116 under a different key. Each key belongs to its own
     * call site, so merging them would give separate buttons one shared group.
     */
    internal val timeOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    /**
     * This is a second "Cancel" with its own key, separate from the one at 92, for the same reason
     * as the repeated "OK" labels.
     */
    internal val timeCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val errorOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    /**
     * This lambda has no receiver, so it fits a title slot such as a dialog's rather than button
     * content.
     */
    internal val errorTitle: @Composable () -> Unit = {
        Text(text = "Error")
    }
}
