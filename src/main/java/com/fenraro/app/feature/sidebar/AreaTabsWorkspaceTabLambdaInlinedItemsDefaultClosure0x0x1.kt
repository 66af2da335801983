package com.fenraro.app.feature.sidebar

/**
 * Always yields null, so every workspace row shares one content type.
 */
object AreaTabsWorkspaceTabLambdaInlinedItemsDefaultClosure0x0x1 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
