/*
 * Ignores its argument and always returns null, giving hosted app items no content type.
 */
package com.fenraro.app.feature.sidebar

object HostedAppNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
