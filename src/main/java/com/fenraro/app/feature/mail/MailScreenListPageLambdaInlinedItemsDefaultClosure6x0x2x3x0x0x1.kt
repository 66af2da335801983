package com.fenraro.app.feature.mail

/** Returns null for every item. */
object MailScreenListPageLambdaInlinedItemsDefaultClosure6x0x2x3x0x0x1 : (Any?) -> Any? {
    /**
     * Null content type for every item, so all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
