/*
 * Turns a list index into the key of the message result at that position.
 */
package com.fenraro.app.feature.chat.search

class MessageKeyAt(
    private val key: (MessageSearchResult) -> Any,
    private val items: List<MessageSearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
