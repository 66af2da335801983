package com.fenraro.app.feature.calendar

internal class CalendarScreenConnectedContentClosure1x1x1x1x1x1(
    private val vm: CalendarViewModel,
) : () -> Unit {
    /**
     * Click handler that moves the view model to the previous period.
     */
    override fun invoke() {
        vm.previous()
    }
}
