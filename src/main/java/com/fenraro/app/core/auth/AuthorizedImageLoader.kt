package com.fenraro.app.core.auth

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Images fetched through [MediaAuth] (the bearer only on the server's own origin), decoded no
 * larger than the requested size and kept in a [MediaCache].
 */
class AuthorizedImageLoader(private val mediaAuth: MediaAuth) {
    private val cache = MediaCache<ImageBitmap> { url, maxPx -> decode(mediaAuth.fetchBytes(url), maxPx) }

    fun cached(url: String, maxPx: Int): ImageBitmap? = cache.cached(url, maxPx)

    suspend fun load(url: String, maxPx: Int): ImageBitmap? = cache.load(url, maxPx)

    fun clear() = cache.clear()

    private fun decode(bytes: ByteArray, maxPx: Int): ImageBitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while both halved sides still reach maxPx. For example, 4000x3000 at
        // maxPx 500 gives 4, decoding at 1000x750. A maxPx of 0 or less keeps full size.
        while (maxPx > 0 && bounds.outWidth / (sample * 2) >= maxPx && bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // A failed decode throws instead of returning null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap() ?: error("Not an image")
    }
}
