/*
 * Turns a list index into the content type of the quick-search item at that position.
 */
package com.fenraro.app.feature.chat.search

class QuickContentTypeAt(
    private val contentType: (QuickSearchItem) -> Any,
    private val items: List<QuickSearchItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
