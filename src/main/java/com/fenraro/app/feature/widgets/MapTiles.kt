package com.fenraro.app.feature.widgets

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.fenraro.app.core.auth.MediaCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * OpenStreetMap raster tiles, fetched and decoded off the main thread and kept in a small cache
 * so an already loaded tile is not downloaded again.
 */
internal object MapTiles {
    private const val URL = "https://tile.openstreetmap.org/%d/%d/%d.png"
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    /**
     * A non-success status or bytes that BitmapFactory cannot decode give null instead of a
     * bitmap.
     */
    private val cache = MediaCache<ImageBitmap>(capacity = 96) { url, _ ->
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url)
                .header("User-Agent", "mapclient-android/1 (+https://mapclient.example)")
                .build()
            // use closes the response even when the body is never read, so the connection is
            // released.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    null
                } else {
                    r.body?.bytes()
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        ?.asImageBitmap()
                }
            }
        }
    }

    /**
     * Order is zoom, x, y, matching the z/x/y path; this string is also the cache key.
     */
    fun url(t: MapMath.Tile): String = URL.format(t.z, t.x, t.y)

    /** Bitmap if already cached, without loading it. */
    fun cached(t: MapMath.Tile): ImageBitmap? = cache.cached(url(t), 256)

    suspend fun load(t: MapMath.Tile): ImageBitmap? = cache.load(url(t), 256)
}
