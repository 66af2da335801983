package com.fenraro.app.feature.profile

/**
 * Returns null for any item, so the row gets no content type.
 */
object DevicesScreenDevicesScreenLambdaInlinedItemsDefaultClosure6x0x1x0x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
