package com.fenraro.app.feature.apps

/**
 * Default item-to-value function that returns null for every item.
 */
object AppAdminScreenAppAdminPageLambdaInlinedItemsDefaultClosure19x1x1x0x1 : (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? = null
}
