/*
 * A content-type function that gives every quick-search row the same null type.
 */
package com.fenraro.app.feature.chat.search

object QuickNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
