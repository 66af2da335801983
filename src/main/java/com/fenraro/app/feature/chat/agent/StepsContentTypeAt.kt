/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.fenraro.app.feature.chat.agent

class StepsContentTypeAt<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws, as with any list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
