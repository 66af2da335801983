package com.fenraro.app.feature.chat.media

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File

/** Where the conversation's media comes from: the server's base URL and the client that fetches it. */
interface MediaEnv {
    fun baseUrl(): String
    val client: MediaClient
}

/** The media environment of the open conversation; null outside one. */
val LocalMediaEnv = staticCompositionLocalOf<MediaEnv?> { null }

/** Where downloaded attachments are kept. */
fun attachmentsDir(context: Context): File = File(context.cacheDir, "attachments")
