/*
 * Maps a list index to the key of that hosted app summary.
 */
package com.fenraro.app.feature.sidebar

class HostedAppItemKey(
    private val key: (HostedAppSummary) -> Any,
    private val items: List<HostedAppSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
