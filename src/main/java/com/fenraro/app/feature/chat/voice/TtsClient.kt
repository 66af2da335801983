package com.fenraro.app.feature.chat.voice

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Speech synthesis through the backend's workspace TTS endpoint.
 */
class TtsClient(
    private val http: OkHttpClient,
    private val apiBase: () -> String,
    /** Called before each synthesize; a failure here does not stop synthesis. */
    private val prepare: suspend () -> Unit = {},
) {
    companion object {
        /** The voice used when the caller doesn't pass one. */
        const val DEFAULT_VOICE = "af_heart"
    }

    /** Returns MP3 bytes. Throws IOException on upstream failure. */
    suspend fun synthesize(
        workspaceId: String,
        text: String,
        voice: String = DEFAULT_VOICE,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Errors from prepare are ignored; the request is sent regardless.
        runCatching { prepare() }
        val json = buildJsonObject {
            put("text", JsonPrimitive(text))
            put("voice", JsonPrimitive(voice))
            // Format is fixed to mp3 to match the return contract.
            put("format", JsonPrimitive("mp3"))
        }
        val body = json.toString().toRequestBody("application/json".toMediaType())
        // trimEnd drops trailing slashes, so base "x/api/" and workspace "42" give
        // "x/api/workspaces/42/tts/synthesize".
        val req = Request.Builder()
            .url("${apiBase().trimEnd('/')}/workspaces/$workspaceId/tts/synthesize")
            .post(body)
            .build()
        // execute blocks, hence the IO dispatcher; use closes the response even when the check
        // below throws.
        http.newCall(req).execute().use { res ->
            val bytes = res.body?.bytes() ?: ByteArray(0)
            val ct = res.header("Content-Type") ?: ""
            // A success status alone is not enough: a body under 64 bytes or a JSON content type
            // is taken as an error payload, not audio.
            if (!res.isSuccessful || bytes.size < 64 || ct.contains("json")) {
                throw IOException("TTS failed (HTTP ${res.code})")
            }
            bytes
        }
    }
}
