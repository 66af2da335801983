/*
 * A content-type function that ignores its item and always returns null.
 */
package com.fenraro.app.feature.apps

object AllowedMemberNullContentType : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
