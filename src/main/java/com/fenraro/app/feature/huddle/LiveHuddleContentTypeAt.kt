package com.fenraro.app.feature.huddle

// Content type of the item at the given index.
class LiveHuddleContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Index must be within items; the item goes to the given content type function.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
