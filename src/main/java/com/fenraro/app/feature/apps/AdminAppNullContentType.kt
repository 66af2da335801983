/*
 * A content-type function that gives every item the same null type.
 */
package com.fenraro.app.feature.apps

object AdminAppNullContentType : (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? = null
}
