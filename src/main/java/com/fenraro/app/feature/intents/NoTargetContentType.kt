package com.fenraro.app.feature.intents

/** Default per-item lambda of the picker's `items` call; always yields `null`. */
object NoTargetContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every row's content type is null and all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
