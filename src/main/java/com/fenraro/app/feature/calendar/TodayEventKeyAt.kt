package com.fenraro.app.feature.calendar

// Maps a list index to the key of the item at that index.
class TodayEventKeyAt(
    private val key: (CalendarEvent) -> Any,
    private val items: List<CalendarEvent>,
) : (Int) -> Any {
    /**
     * The index must be within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
