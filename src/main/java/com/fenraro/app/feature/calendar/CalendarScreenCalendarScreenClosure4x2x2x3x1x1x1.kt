package com.fenraro.app.feature.calendar

/**
 * Suspending action that receives the view model and triggers a refresh.
 */
internal class CalendarScreenCalendarScreenClosure4x2x2x3x1x1x1 : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        model.refresh()
    }
}
