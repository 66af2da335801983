/*
 * Maps a list index to the content type of the event there.
 */
package com.fenraro.app.feature.calendar

class WeekEventContentTypeAt(
    private val contentType: (CalendarEvent) -> Any?,
    private val items: List<CalendarEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
