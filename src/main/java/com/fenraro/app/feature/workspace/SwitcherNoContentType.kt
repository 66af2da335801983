/*
 * Returns null for any input, for use wherever a content-type function is expected.
 */
package com.fenraro.app.feature.workspace

object SwitcherNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
