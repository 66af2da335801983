/*
 * The view model is passed on each call rather than stored, so one instance can refresh any view
 * model.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.feature.calendar.CalendarViewModel

/** 전달받은 [CalendarViewModel]의 다가오는 일정을 새로 고친다. */
internal class RefreshUpcomingEvents : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(calendarViewModel: CalendarViewModel) {
        calendarViewModel.refreshUpcoming()
    }
}
