package com.fenraro.app.feature.board

/** Maps an item index to the content type of the item at that index. */
class TaskContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; the result is whatever contentType returns.
     */
    override fun invoke(index: Int): Any? {
        // items is read on every call, so the lookup uses whatever element sits at that index
        // then.
        return contentType(items[index])
    }
}
