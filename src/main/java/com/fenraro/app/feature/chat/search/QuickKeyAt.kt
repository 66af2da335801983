/*
 * Turns a list index into the key of the quick-search item at that position.
 */
package com.fenraro.app.feature.chat.search

class QuickKeyAt(
    private val key: (QuickSearchItem) -> Any,
    private val items: List<QuickSearchItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
