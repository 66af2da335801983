package com.fenraro.app.feature.calendar

/** Reloads the events of the given model. */
internal class ReloadAfterGoToToday internal constructor() : suspend (CalendarViewModel) -> Unit {
    /**
     * Invoked after the model jumps to today so the new range is fetched.
     */
    override suspend fun invoke(model: CalendarViewModel) {
        // Suspends until loadEvents returns. An exception from it reaches the launching coroutine.
        model.loadEvents()
    }
}
