package com.fenraro.app.feature.sidebar

// Maps an item index to the content type of the item at that index.
class AgentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside 0 until items.size.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
