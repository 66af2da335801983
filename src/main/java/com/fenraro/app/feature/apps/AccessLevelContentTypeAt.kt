/*
 * Maps a list index to contentType applied to the item at that index.
 */
package com.fenraro.app.feature.apps

class AccessLevelContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
