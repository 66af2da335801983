/*
 * Returns null for every item, so all items share one content type.
 */
package com.fenraro.app.feature.apps

object AvailableAppNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
