package com.fenraro.app.feature.chat.search

/**
 * Always returns null, so these items get no content type.
 */
object SearchSearchScreenLambdaInlinedItemsDefaultClosure7x0x1x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
