package com.fenraro.app.feature.calendar

/** Resolves the content type of the item at the given index. */
class TodayEventContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
): Function1<Int, Any?> {
    /**
     * The index must be below items.size; an out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
