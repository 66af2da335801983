/*
 * Content-type function that returns null for whatever item it gets.
 */
package com.fenraro.app.feature.profile

object DeviceNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
