package com.fenraro.app.feature.calendar

/** Reloads the events of the given model. */
internal class ReloadAfterShift internal constructor() : suspend (CalendarViewModel) -> Unit {
    /**
     * Invoked after shifting the visible range so events match it.
     */
    override suspend fun invoke(model: CalendarViewModel) {
        // Suspends until loadEvents returns. An exception from it reaches the launching coroutine.
        model.loadEvents()
    }
}
