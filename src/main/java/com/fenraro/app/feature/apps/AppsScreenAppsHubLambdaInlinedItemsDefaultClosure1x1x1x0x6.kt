package com.fenraro.app.feature.apps

/**
 * Default key function: returns null for every item and ignores the item.
 */
object AppsScreenAppsHubLambdaInlinedItemsDefaultClosure1x1x1x0x6 : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
