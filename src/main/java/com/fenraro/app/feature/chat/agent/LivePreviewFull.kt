/*
 * Reads a sandbox preview from a message's metadata, offers a chip that opens it, and shows it
 * full screen in a WebView. LivePreviewFull uses the preview's own URL or fetches one by sandbox
 * id. It then loads that URL in a WebView whose client receives the shared loading state and the
 * page's origin. previewNavigation takes a target and an allowed origin and decides whether the
 * target loads in place, opens outside, or is blocked.
 */
package com.fenraro.app.feature.chat.agent

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import kotlinx.serialization.json.JsonObject

/** The sandbox page an agent reply links (`metadata.sandbox_preview`), or null. */
fun Message.sandboxPreview(): SandboxPreview? {
    // Only a JSON object under sandbox_preview counts; missing or non-object metadata returns
    // null.
    val raw = (metadata as? JsonObject)?.get("sandbox_preview") as? JsonObject ?: return null
    // A payload that fails to decode is treated as no preview, not as an error.
    val p = runCatching { nzeroJson.decodeFromJsonElement(SandboxPreview.serializer(), raw) }.getOrNull() ?: return null
    // Hidden only when active is explicitly false, so a missing active flag still shows; the
    // preview also needs a URL or a sandbox id to be openable.
    return p.takeIf { it.active != false && (it.url != null || it.sandboxId != null) }
}

/**
 * Where a preview WebView may go: pages of the preview's own origin load in place, other web
 * links open outside, anything else (javascript:, file:, intent: …) is blocked.
 */
internal fun previewNavigation(target: String, allowed: String): PreviewNav {
    val t = runCatching { Uri.parse(target) }.getOrNull() ?: return PreviewNav.BLOCK
    val scheme = t.scheme?.lowercase()
    // A target with no scheme, such as a relative path, has a null scheme and is blocked as well.
    if (scheme != "http" && scheme != "https") return PreviewNav.BLOCK
    val a = Uri.parse(allowed)
    // Fills in the default port when the URI has none: an https URI without a port counts as 443
    // and any other as 80, so an https host with and without :443 compare equal.
    fun port(u: Uri) = if (u.port != -1) u.port else if (u.scheme.equals("https", true)) 443 else 80
    // Host is compared case-insensitively; http and https on the same host differ, so such a link
    // opens externally.
    val same = scheme == a.scheme?.lowercase() && t.host.equals(a.host, ignoreCase = true) && port(t) == port(a)
    return if (same) PreviewNav.ALLOW else PreviewNav.EXTERNAL
}

/** Chip under an agent reply that opens its sandbox preview. */
@Composable
fun SandboxPreviewChip(preview: SandboxPreview, onOpen: (SandboxPreview) -> Unit) {
    AssistChip(onClick = { onOpen(preview) }, label = { Text("▶ Open preview") })
}

/**
 * Full-screen live preview of an agent's sandbox page. A preview without a URL asks the server
 * for one (`GET /sandboxes/{id}/preview-url/?port=`); the WebView then stays on that origin.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LivePreviewFull(api: ApiClient, preview: SandboxPreview, onDismiss: () -> Unit) {
    // URL, error and loading state are remembered per preview, so a new preview starts over with
    // its own URL and no error.
    var url by remember(preview) { mutableStateOf(preview.url) }
    var error by remember(preview) { mutableStateOf<String?>(null) }
    val loading = remember(preview) { mutableStateOf(true) }
    val uriHandler = LocalUriHandler.current
    // Runs once per preview. A preview that already has a URL skips the request, and one without a
    // sandbox id has nothing to ask for.
    LaunchedEffect(preview) {
        if (url != null) return@LaunchedEffect
        val id = preview.sandboxId ?: return@LaunchedEffect
        try {
            // With port 3000 the path becomes /sandboxes/{id}/preview-url/?port=3000; without a
            // port the query is left off.
            val port = preview.port?.let { "?port=$it" } ?: ""
            url = api.request("GET", "/sandboxes/$id/preview-url/$port", PreviewUrlResponse.serializer()).previewUrl
            // A successful response with no previewUrl becomes an error message instead of a blank
            // page.
            if (url == null) error = "This preview is not available."
        } catch (e: ApiException) {
            // Only ApiException is caught here; a blank server message falls back to the generic
            // text.
            error = e.userMessage.ifBlank { "Couldn't open the preview." }
        }
    }
    // Turning off the platform default width lets the dialog cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Preview", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f).padding(start = 8.dp))
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                // The bar shows while the loading state is true and no error is set; that state is
                // handed to the WebView client below as the MutableState itself, so the client can
                // change it.
                if (loading.value && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Copies the delegated url into a local so the when branch can smart-cast it to
                // non-null.
                val page = url
                when {
                    // An error takes precedence over a URL when both are set.
                    error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(error ?: "", color = MaterialTheme.colorScheme.error)
                    }
                    page != null -> AndroidView(
                        modifier = Modifier.fillMaxSize().testTag("live-preview"),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                val origin = Uri.parse(page).let { "${it.scheme}://${it.encodedAuthority}" }
                                webViewClient = LivePreviewWebViewClient(loading, origin, uriHandler)
                                // The factory runs only when the view is created, so the page
                                // loads once and later recompositions do not reload it.
                                loadUrl(page)
                            }
                        },
                    )
                }
            }
        }
    }
}
