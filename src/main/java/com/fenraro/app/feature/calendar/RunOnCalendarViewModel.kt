/*
 * Binds a suspending CalendarViewModel block to one model, as a suspending function taking a
 * CoroutineScope.
 */
package com.fenraro.app.feature.calendar

import kotlinx.coroutines.CoroutineScope

/** Runs [block] with [model] as its receiver. */
internal class RunOnCalendarViewModel internal constructor(
    private val block: suspend CalendarViewModel.() -> Unit,
    private val model: CalendarViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.block()
    }
}
