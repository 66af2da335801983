/*
 * Suspending action that tells the passed view model to disconnect.
 */
package com.fenraro.app.feature.calendar

internal class DisconnectCalendar : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        model.disconnect()
    }
}
