/*
 * Maps a list index to the content type of that hosted app summary.
 */
package com.fenraro.app.feature.sidebar

class HostedAppItemContentType(
    private val contentType: (HostedAppSummary) -> Any?,
    private val items: List<HostedAppSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
