package com.fenraro.app.feature.chat.agent

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

/** Web client for the live-preview WebView. Navigation admission is decided by [previewNavigation];
 *  external links are handed to [uriHandler]. Clears [loadingDelegate] when a page finishes. */
class LivePreviewWebViewClient(
  private val loadingDelegate: MutableState<Boolean>,
  private val allowed: String,
  private val uriHandler: UriHandler,
) : WebViewClient() {
  override fun onPageFinished(view: WebView?, url: String?) {
    // Every finished page clears the flag, including in-preview navigations.
    setLivePreviewLoading(loadingDelegate, false)
  }

  override fun shouldOverrideUrlLoading(
    view: WebView?,
    request: WebResourceRequest?,
  ): Boolean {
    // Requests without a URL are blocked.
    val target = request?.url?.toString() ?: return true
    // Returning false lets the WebView load the URL itself. Returning true cancels the load.
    return when (previewNavigation(target, allowed)) {
      PreviewNav.ALLOW -> false
      PreviewNav.EXTERNAL -> {
        // If opening the link fails, the error is swallowed and the WebView still does not load
        // it.
        runCatching { uriHandler.openUri(target) }
        true
      }
      PreviewNav.BLOCK -> true
    }
  }
}

private fun LivePreviewWebViewClient.setLivePreviewLoading(
  delegate: MutableState<Boolean>,
  loading: Boolean,
) {
  delegate.value = loading
}
