/*
 * Renders a chat message's media in Compose: inline images, a full-screen album viewer, an audio
 * play/pause control, download cards for other files and link preview cards. Network access goes
 * through LocalMediaEnv; when it is present, its client may supply a bearer token per URL and
 * performs downloads into attachmentsDir. MessageAttachments splits the attachments by MIME type,
 * resolves their URLs with AttachmentUrls, and passes the image list plus the tapped index to
 * onOpenImages, whose arguments match ImageViewer's images and initialIndex. Saving from the
 * viewer downloads the file first, then copies it into MediaStore.
 */
package com.fenraro.app.feature.chat.media

import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope
import coil.request.ImageRequest
import com.fenraro.app.core.model.Message
import kotlinx.coroutines.launch

private val NoThumbnail: @Composable () -> Unit = {}

/**
 * Held at top level so every MediaImage passes the same lambda instance; the minimum height keeps
 * a visible box while the image size is still unknown.
 */
private val LoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .heightIn(min = 120.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

private val SaveLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
}

private val CloseLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = MaterialTheme.colorScheme.inverseOnSurface)
}

private val ShareLabel: @Composable RowScope.() -> Unit = {
    Text("Share", color = MaterialTheme.colorScheme.inverseOnSurface)
}

/** An image fetched with the bearer where the media environment grants it. */
@Composable
fun MediaImage(url: String, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    val context = LocalContext.current
    val env = LocalMediaEnv.current
    // The request is rebuilt only when the url or env changes; the Authorization header is added
    // only when env has a client and bearerFor returns a token for this url.
    val request = remember(url, env) {
        ImageRequest.Builder(context).data(url)
            .apply { env?.client?.bearerFor(url)?.let { addHeader("Authorization", "Bearer $it") } }
            .build()
    }
    // An image that can't be loaded shows its name instead.
    SubcomposeAsyncImage(
        request, contentDescription, modifier, loading = LoadingPlaceholder, contentScale = contentScale,
        error = { Text(contentDescription ?: "Image unavailable", Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) },
    )
}

/** The album viewer: one image at a time, with previous/next, share and save. */
@Composable
fun ImageViewer(images: List<ViewerImage>, initialIndex: Int, onDismiss: () -> Unit) {
    if (images.isEmpty()) return
    // The start index is clamped into range: initialIndex 7 with 3 images gives 2, and -1 gives 0.
    // It is remembered without a key, so later changes to initialIndex are ignored.
    var index by remember { mutableStateOf(initialIndex.coerceIn(0, images.lastIndex)) }
    val image = images[index]
    val env = LocalMediaEnv.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by Share and Save so that both buttons stay disabled while either one runs.
    val busy = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.inverseSurface), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss, content = CloseLabel)
                Text("${index + 1} / ${images.size}", Modifier.weight(1f), color = MaterialTheme.colorScheme.inverseOnSurface)
                // Share and Save need env.client, so without an env the viewer only shows and
                // navigates.
                if (env != null) {
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { ShareViewerImage(env, image, context, busy)(this) }
                    }, content = ShareLabel)
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch {
                            // A blank fileName becomes "image". Any exception from the download or
                            // the gallery copy is caught here, so the next line always clears
                            // busy.
                            runCatching { saveToGallery(context, env.client.download(image.url, image.fileName.ifBlank { "image" }, attachmentsDir(context)), image.mimeType) }
                            busy.value = false
                        }
                    }, content = SaveLabel)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                MediaImage(image.url, image.fileName, Modifier.fillMaxSize())
            }
            // The navigation row appears only for albums; each button is disabled at its end of
            // the list, which keeps index inside 0..lastIndex.
            if (images.size > 1) {
                Row(Modifier.fillMaxWidth()) {
                    TextButton(enabled = index > 0, onClick = { index-- }) { Text("‹ Previous") }
                    Box(Modifier.weight(1f))
                    TextButton(enabled = index < images.lastIndex, onClick = { index++ }) { Text("Next ›") }
                }
            }
        }
    }
}

/** Copies a downloaded image into the device's Pictures collection. */
private fun saveToGallery(context: Context, file: java.io.File, mime: String?) {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime ?: "image/*")
        // A relative path puts the new entry under the device's Pictures folder.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures")
    }
    // If MediaStore refuses the insert, nothing is written.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
    // Both streams are closed by use; if no output stream opens, the entry stays empty.
    context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
}

/** Play/pause for an audio attachment; the player is released with the view. */
@Composable
fun AudioPlayerView(url: String, fileName: String) {
    val context = LocalContext.current
    val env = LocalMediaEnv.current
    // The player, playing and prepared are all keyed on url, so a new url starts from a fresh,
    // unprepared state.
    val player = remember(url) { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember(url) { mutableStateOf(false) }
    var prepared by remember(url) { mutableStateOf(false) }
    // Keyed on url, so changing the url disposes the effect tied to the previous player holder.
    DisposableEffect(url) { ReleasePlayerOnDispose(player) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = {
            val p = player.value
            if (p == null) {
                val mp = MediaPlayer()
                try {
                    // With no env or no token, the headers map is empty and the request goes out
                    // without Authorization.
                    val headers = env?.client?.bearerFor(url)?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
                    mp.setDataSource(context, Uri.parse(url), headers)
                    mp.setOnCompletionListener { playing = false }
                    // Starts playback only if playing is still true when preparation finishes; a
                    // second tap before that turns playing off, so the player prepares but stays
                    // silent.
                    mp.setOnPreparedListener { prepared = true; if (playing) it.start() }
                    // On error the player is released and cleared only if it is still the current
                    // one, so a later tap builds a new player. Returning true marks the error
                    // handled, so the completion listener is not called.
                    mp.setOnErrorListener { _, _, _ ->
                        mp.release()
                        if (player.value === mp) player.value = null
                        prepared = false
                        playing = false
                        true
                    }
                    // playing is set to true before preparation ends so the prepared listener
                    // starts playback; the button already shows Pause meanwhile.
                    mp.prepareAsync()
                    player.value = mp
                    playing = true
                } catch (e: Exception) {
                    // setDataSource or prepareAsync can throw; the player is released and player
                    // stays null, so the next tap tries again.
                    mp.release()
                }
            } else {
                // Before preparation only the flag flips. After it, Pause on a playing player
                // pauses it and Play starts it, and the flag tracks either case.
                if (prepared) { if (playing) p.pause() else p.start() }
                playing = !playing
            }
        }) { Text(if (playing) "⏸ Pause" else "▶ Play") }
        Text(fileName, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A message's attachments: images inline (a tap opens the viewer), audio with a player, other
 * files as cards that download and open.
 */
@Composable
fun MessageAttachments(message: Message, onOpenImages: (List<ViewerImage>, Int) -> Unit) {
    val files = message.attachments
    if (files.isEmpty()) return
    // Without a media environment no attachment is rendered, including images.
    val env = LocalMediaEnv.current ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val base = env.baseUrl()
    // Only images with a resolvable preview URL are kept, so the index i passed to onOpenImages
    // refers to this filtered list, not to files.
    val images = files.filter { it.mimeType?.startsWith("image/") == true }
        .mapNotNull { f -> AttachmentUrls.preview(f, base)?.let { ViewerImage(f.id, it, f.fileName, f.mimeType) } }
    Column {
        images.forEachIndexed { i, image ->
            MediaImage(
                image.url, image.fileName,
                Modifier.padding(vertical = 2.dp).widthIn(max = 280.dp).heightIn(max = 220.dp).clickable(onClickLabel = "Open image") { onOpenImages(images, i) },
            )
        }
        // Non-image files without a resolvable download URL are skipped; audio gets a player and
        // every other file gets a card.
        files.filter { it.mimeType?.startsWith("image/") != true }.forEach { f ->
            val url = AttachmentUrls.download(f, base) ?: return@forEach
            if (f.mimeType?.startsWith("audio/") == true) {
                AudioPlayerView(url, f.fileName)
                return@forEach
            }
            // Each card keeps its own state, keyed on the file id.
            var download by remember(f.id) { mutableStateOf<DownloadState>(DownloadState.Idle) }
            Card(Modifier.padding(vertical = 2.dp).widthIn(max = 320.dp)) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(f.fileName)
                        val failed = download as? DownloadState.Failed
                        // A failure message replaces the size line; otherwise the size is shown,
                        // for example 2048 bytes as "2 KB", or nothing when fileSize is null.
                        Text(failed?.message ?: f.fileSize?.let { formatBytes(it) }.orEmpty(), style = MaterialTheme.typography.labelSmall)
                    }
                    // While running, the spinner replaces the Open button, so a second download
                    // cannot start from this card.
                    if (download == DownloadState.Running) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else TextButton(onClick = {
                        download = DownloadState.Running
                        scope.launch {
                            // Success returns the card to Idle so Open can be tapped again; any
                            // exception becomes Failed with its message, or "Download failed" when
                            // it has none.
                            download = runCatching {
                                val file = env.client.download(url, f.fileName, attachmentsDir(context))
                                MediaClient.open(context, file, f.mimeType)
                            }.fold({ DownloadState.Idle }, { DownloadState.Failed(it.message ?: "Download failed") })
                        }
                    }) { Text("Open") }
                }
            }
        }
    }
}

/** The message's link previews; a tap opens the link. */
@Composable
fun LinkPreviewCards(message: Message) {
    // Decoding and filtering run again only when the previews or the message text change, since
    // the filter also compares against an inline image in the content.
    val previews = remember(message.linkPreviews, message.content) { message.visibleLinkPreviews() }
    val uriHandler = LocalUriHandler.current
    previews.forEach { p ->
        Card(Modifier.padding(vertical = 2.dp).widthIn(max = 320.dp).clickable(onClickLabel = "Open link") { runCatching { uriHandler.openUri(p.url) } }) {
            Column(Modifier.padding(8.dp)) {
                // Each field is drawn only when present; the filter guarantees at least one of
                // title, description or image is non-blank.
                p.siteName?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                p.title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                p.description?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
                // The preview image goes through MediaImage, so the same bearer rule and loading
                // placeholder apply.
                p.imageUrl?.let { MediaImage(it, p.title, Modifier.heightIn(max = 160.dp)) }
            }
        }
    }
}
