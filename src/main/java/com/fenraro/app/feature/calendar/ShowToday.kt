/*
 * No-argument callback that calls goToToday on the view model given at construction.
 */
package com.fenraro.app.feature.calendar

internal class ShowToday(
    private val vm: CalendarViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.goToToday()
    }
}
