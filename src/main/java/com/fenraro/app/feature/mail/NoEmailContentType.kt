package com.fenraro.app.feature.mail

/** Returns null for every item. */
object NoEmailContentType : (Any?) -> Any? {
    /**
     * Null content type for every item, so all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
