/*
 * Opens a hosted app in a Custom Tab as a no-argument callback. Inside the sidebar scope, it first
 * turns the stored URL into an authenticated one, and shows any failure through env.showError.
 */
package com.fenraro.app.feature.sidebar

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import kotlinx.coroutines.launch

internal class OpenHostedApp(
    private val app: HostedAppSummary,
    private val env: SidebarEnv,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // An app with no URL does nothing and shows no error.
        val raw = app.url ?: return
        env.scope.launch {
            val authUrl = env.container.appAuthUrl.authenticatedUrl(raw)
            if (authUrl == null) {
                env.showError("This app has no valid address.")
                return@launch
            }

            // runCatching turns a launch failure, such as no activity to handle the intent, into a
            // message instead of a crash.
            runCatching {
                CustomTabsIntent.Builder()
                    .build()
                    .launchUrl(context, Uri.parse(authUrl))
            }.onFailure { env.showError("Couldn't open a browser.") }
        }
    }
}
