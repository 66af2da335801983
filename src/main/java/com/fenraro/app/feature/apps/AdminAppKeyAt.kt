/*
 * Turns an item-based key function into a lookup by list index.
 */
package com.fenraro.app.feature.apps

class AdminAppKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = key(items[i])
}
