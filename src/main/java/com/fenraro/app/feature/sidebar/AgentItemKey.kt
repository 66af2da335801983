package com.fenraro.app.feature.sidebar

// Maps an item index to the key of the item at that index.
class AgentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside 0 until items.size.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
