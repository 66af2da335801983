package com.fenraro.app.feature.calendar

internal class CalendarScreenConnectedContentClosure1x1x1x2x1x1(
    private val vm: CalendarViewModel,
) : () -> Unit {
    /**
     * Click handler that moves the view model back to today.
     */
    override fun invoke() {
        vm.goToToday()
    }
}
