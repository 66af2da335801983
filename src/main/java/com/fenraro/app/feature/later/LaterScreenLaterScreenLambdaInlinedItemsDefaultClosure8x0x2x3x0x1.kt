package com.fenraro.app.feature.later

object LaterScreenLaterScreenLambdaInlinedItemsDefaultClosure8x0x2x3x0x1 : (Any?) -> Any? {
    /**
     * Default key: every element maps to null, whatever its value.
     */
    override fun invoke(item: Any?): Any? = null
}
