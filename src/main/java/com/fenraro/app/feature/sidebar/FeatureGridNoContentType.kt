/*
 * Ignores its argument and always returns null, giving feature grid rows no content type.
 */
package com.fenraro.app.feature.sidebar

object FeatureGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
