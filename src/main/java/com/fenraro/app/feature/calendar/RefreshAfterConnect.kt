/*
 * Suspending action that calls refresh on the passed calendar view model.
 */
package com.fenraro.app.feature.calendar

internal class RefreshAfterConnect : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        model.refresh()
    }
}
