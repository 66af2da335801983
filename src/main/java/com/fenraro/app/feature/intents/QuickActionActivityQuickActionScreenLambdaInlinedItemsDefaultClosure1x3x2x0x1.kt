package com.fenraro.app.feature.intents

/** Default per-item lambda of the picker's `items` call; always yields `null`. */
object QuickActionActivityQuickActionScreenLambdaInlinedItemsDefaultClosure1x3x2x0x1 : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every row's content type is null and all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
