/*
 * Suspending action that asks the view model for a connect URL and, unless it is null, opens it in
 * a browser.
 */
package com.fenraro.app.feature.calendar

import android.content.Context

internal class OpenConnectUrl(
    private val context: Context,
) : suspend (CalendarViewModel) -> Unit {
    override suspend fun invoke(model: CalendarViewModel) {
        val url = model.connectUrl()
        if (url != null) openInBrowser(context, url)
    }
}
