package com.fenraro.app.feature.calendar

/**
 * Suspending action that receives the view model and requests a refresh.
 */
internal class CalendarScreenCalendarScreenClosure6x1x2x1x1 : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        model.refresh()
    }
}
