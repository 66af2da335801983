/*
 * Event callback that hands each event to the view model's openEvent.
 */
package com.fenraro.app.feature.calendar

internal class OpenEvent(
    private val vm: CalendarViewModel,
) : (CalendarEvent) -> Unit {
    override fun invoke(event: CalendarEvent) {
        vm.openEvent(event)
    }
}
