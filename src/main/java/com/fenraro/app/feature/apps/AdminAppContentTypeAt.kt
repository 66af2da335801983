/*
 * Turns an item-based content-type function into a lookup by list index.
 */
package com.fenraro.app.feature.apps

class AdminAppContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
