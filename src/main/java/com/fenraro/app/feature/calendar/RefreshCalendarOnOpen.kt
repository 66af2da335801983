/*
 * Suspending action that only calls refresh on the given view model.
 */
package com.fenraro.app.feature.calendar

internal class RefreshCalendarOnOpen : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        model.refresh()
    }
}
