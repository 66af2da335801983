package com.fenraro.app.feature.huddle

/** Resolves the content type of the meetings list item at a given index. */
class MeetingsFeatureMeetingsScreenLambdaInlinedItemsDefaultClosure8x1x0x0x7(
    private val contentType: (HuddleSessionSummary) -> Any?,
    private val items: List<HuddleSessionSummary>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException; the type
     * comes only from the item at that position.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
