package com.fenraro.app.feature.chat.media

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File

/** What the conversation's media views need: the server's base URL and the client that fetches files. */
class MediaEnv(private val base: () -> String, val client: MediaClient) {
    fun baseUrl(): String = base()
}

/** The media environment of the open conversation; null outside one. */
val LocalMediaEnv = staticCompositionLocalOf<MediaEnv?> { null }

@Composable
fun ProvideMediaEnv(env: MediaEnv?, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalMediaEnv provides env, content = content)
}

/** Where downloaded attachments are kept (app cache, cleared by the system when short of space). */
fun attachmentsDir(context: Context): File = File(context.cacheDir, "attachments").apply { mkdirs() }
