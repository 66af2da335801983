/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.fenraro.app.feature.apps

class AccessLevelKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
