package com.fenraro.app.feature.huddle

// Key of the item at the given index.
class SessionKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Index must be within items, otherwise the list lookup throws out of bounds.
   */
  override fun invoke(it: Int): Any? = key(items[it])
}
