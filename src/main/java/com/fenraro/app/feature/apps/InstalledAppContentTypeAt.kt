/*
 * Adapts a per-item content-type function to the grid's index-based lookup.
 */
package com.fenraro.app.feature.apps

class InstalledAppContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
