package com.fenraro.app.feature.apps

// Resolves the list key from the index and the item at that index.
class RouteKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must be within the list; the key gets both index and item.
     */
    override fun invoke(
        index: Int
    ): Any = key(
        index,
        items[index]
    )
}
