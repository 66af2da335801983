/*
 * Turns an index-and-line key function into a lookup by index.
 */
package com.fenraro.app.feature.apps

class LogLineKeyAt(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
