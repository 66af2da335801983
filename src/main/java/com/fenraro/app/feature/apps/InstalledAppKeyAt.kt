/*
 * Maps a grid index to its item's key through the key function.
 */
package com.fenraro.app.feature.apps

class InstalledAppKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
