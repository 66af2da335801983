package com.fenraro.app.feature.chat.agent

// Maps an item index to the key computed for the item at that index.
class FilesContentKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items, so items must match the
     * list's count.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
