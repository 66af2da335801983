package com.fenraro.app.feature.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button label lambdas for the calendar event detail, created once and reused. */
internal object CalendarEventDetailComposables {
    /**
     * The RowScope receiver fits a Material3 Button content slot, and each val holds one shared
     * lambda instance.
     */
    val openInGoogleCalendarLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open in Google Calendar")
    }

    val openCalendarLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open Calendar")
    }
}
