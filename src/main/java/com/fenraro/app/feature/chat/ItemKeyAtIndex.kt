/*
 * Turns an item-to-key function into a lookup by list index.
 */
package com.fenraro.app.feature.chat

class ItemKeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(i: Int): Any? = key(items[i])
}
