/*
 * Function object that ignores its argument and always returns null.
 */
package com.fenraro.app.feature.chat

object NullContentType : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
