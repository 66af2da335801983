/*
 * Suspending action that refreshes the passed calendar view model.
 */
package com.fenraro.app.feature.calendar

internal class MenuRefreshCalendar : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        model.refresh()
    }
}
