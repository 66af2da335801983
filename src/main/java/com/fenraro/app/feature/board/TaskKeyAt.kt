package com.fenraro.app.feature.board

/** Maps an item index to the key of the item at that index. */
class TaskKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws if index is outside items; key must accept every element.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
