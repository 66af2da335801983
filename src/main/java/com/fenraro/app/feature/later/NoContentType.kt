/*
 * Content-type selector that returns null for any item, whatever its value.
 */
package com.fenraro.app.feature.later

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
