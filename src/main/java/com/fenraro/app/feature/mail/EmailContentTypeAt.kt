package com.fenraro.app.feature.mail

/** Positional content-type lookup backed by the current items list. */
class EmailContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type comes from the item at this index in the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
