/*
 * Turns a list index into the content type of the message result at that position.
 */
package com.fenraro.app.feature.chat.search

class MessageContentTypeAt(
    private val contentType: (MessageSearchResult) -> Any,
    private val items: List<MessageSearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
