package com.fenraro.app.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Opens [url] in a Custom Tab (the system browser). False when no browser could be started. */
fun openInCustomTab(context: Context, url: String): Boolean =
    runCatching { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) }.isSuccess
