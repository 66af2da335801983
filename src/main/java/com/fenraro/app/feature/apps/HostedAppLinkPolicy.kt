package com.fenraro.app.feature.apps

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Accepts only HTTPS URLs (unless cleartext is allowed) whose host belongs to a workspace app. */
object HostedAppLinkPolicy {
  fun trustedAppUrl(
      url: String,
      workspaceApps: List<HostedApp>,
      allowCleartext: Boolean = false
  ): HttpUrl? {
    // Surrounding whitespace is trimmed before parsing; unparseable input yields null.
    val appUrl = url.trim().toHttpUrlOrNull() ?: return null
    if (!appUrl.isHttps && !allowCleartext) return null
    // Hosts are lowercased on both sides, so case differences never block a match; workspace app
    // URLs that fail to parse are dropped.
    val trustedHosts = workspaceApps.mapNotNull { it.url.toHttpUrlOrNull()?.host?.lowercase() }.toSet()
    return appUrl.takeIf { it.host.lowercase() in trustedHosts }
  }
}
