/*
 * No-argument callback, bound to one view model, that calls its next method.
 */
package com.fenraro.app.feature.calendar

internal class ShowNextPeriod(
    private val vm: CalendarViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.next()
    }
}
