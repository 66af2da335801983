package com.fenraro.app.feature.chat.agent

// Maps an item index to the content type computed for the item at that index.
class FilesContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; a list shorter than the displayed count throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
