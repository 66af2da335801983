package com.fenraro.app.feature.sidebar

class AreaTabsAppsTabLambdaInlinedItemsDefaultClosure5x1x0x0x6(
    private val key: (HostedAppSummary) -> Any,
    private val items: List<HostedAppSummary>,
) : (Int) -> Any {
    /**
     * Maps a list position to the key of the app at that position; index must be within items or
     * it throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
