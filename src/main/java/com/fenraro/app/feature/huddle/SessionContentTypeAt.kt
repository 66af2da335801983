package com.fenraro.app.feature.huddle

/** Resolves the content type of the meetings list item at a given index. */
class SessionContentTypeAt(
    private val contentType: (HuddleSessionSummary) -> Any?,
    private val items: List<HuddleSessionSummary>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException; the type
     * comes only from the item at that position.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
