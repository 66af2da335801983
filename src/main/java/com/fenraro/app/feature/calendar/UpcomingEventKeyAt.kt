package com.fenraro.app.feature.calendar

/** Resolves the key of the item at the given index. */
class UpcomingEventKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
): Function1<Int, Any?> {
    /**
     * The key is read by position, so it reflects whatever item sits at that index now.
     */
    override fun invoke(index: Int) = key(items[index])
}
