/*
 * Turns an item-to-content-type function into a lookup by list index.
 */
package com.fenraro.app.feature.chat

class ItemContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(i: Int): Any? = contentType(items[i])
}
