/*
 * A key function that ignores its argument and always returns null.
 */
package com.fenraro.app.feature.apps

object AccessLevelNullKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
