/*
 * No-argument callback, bound to one view model, that calls previous on it.
 */
package com.fenraro.app.feature.calendar

internal class ShowPreviousPeriod(
    private val vm: CalendarViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.previous()
    }
}
