package com.fenraro.app.feature.calendar

/** Resolves the content type of the item at the given index. */
class UpcomingEventContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
): Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's composed nodes.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
