/*
 * Checks a hosted app's URL against workspace app hosts, then has AppAuthUrl authenticate it; the
 * companion opens results in a custom tab.
 */
package com.fenraro.app.feature.apps

import android.content.Context
import com.fenraro.app.core.auth.AppAuthUrl
import com.fenraro.app.ui.openInCustomTab as openInCustomTabImpl

/** Resolves hosted app launches into authenticated URLs for trusted workspace apps. */
class HostedAppLauncher(
    private val appAuthUrl: AppAuthUrl,
    private val allowCleartext: Boolean = false,
) {
  suspend fun resolve(app: HostedApp, workspaceApps: List<HostedApp>): String? {
    // Returns null, skipping authentication, for malformed URLs, non-HTTPS URLs when cleartext is
    // not allowed, or hosts outside the workspace apps.
    val url =
        HostedAppLinkPolicy.trustedAppUrl(
            url = app.url,
            workspaceApps = workspaceApps,
            allowCleartext = allowCleartext,
        ) ?: return null
    return appAuthUrl.authenticatedUrl(url.toString())
  }

  companion object {
    fun openInCustomTab(context: Context, url: String): Boolean = openInCustomTabImpl(context, url)
  }
}
