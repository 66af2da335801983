package com.fenraro.app.feature.calendar

internal class CalendarScreenCalendarScreenClosure6x1x3x2x1(
    private val vm: CalendarViewModel,
) : (CalendarEvent) -> Unit {
    /**
     * Opening an event is delegated entirely to the view model.
     */
    override fun invoke(event: CalendarEvent) {
        vm.openEvent(event)
    }
}
