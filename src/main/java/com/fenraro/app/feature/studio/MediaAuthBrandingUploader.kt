/*
 * Uploads JPEG artwork for a hosted app and returns the updated app. On the IO dispatcher it
 * prepares media auth, builds a multipart form holding the kind and the image, and sends it with a
 * bearer token when one is available. The outcome is mapped onto ApiException variants, and a
 * successful body is decoded from its envelope.
 */
package com.fenraro.app.feature.studio

import com.fenraro.app.core.auth.MediaAuth
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.decodeEnvelope
import com.fenraro.app.core.network.parseErrorBody
import com.fenraro.app.feature.apps.HostedApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/** Real [BrandingUploader] over the authed `multipart/form-data` `POST /branding`, using [MediaAuth]'s client and auth. */
class MediaAuthBrandingUploader(
    private val media: MediaAuth,
    private val apiBase: () -> String,
) : BrandingUploader {
    override suspend fun upload(workspaceId: String, appId: String, kind: String, jpeg: ByteArray): HostedApp =
        withContext(Dispatchers.IO) {
            // Prepare the auth state before the bearer token is read below.
            media.prepareTransfer()
            // Trimming trailing slashes keeps a base ending in "/" from producing a double slash
            // before "workspaces".
            val url = apiBase().trimEnd('/') +
                "/workspaces/$workspaceId/apps/$appId/branding"
            // The file part is named after the kind, so kind "icon" uploads as "icon.jpg".
            val body =
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("kind", kind)
                    .addFormDataPart("file", "$kind.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
                    .build()
            val req =
                Request.Builder().url(url).post(body).header("Accept", "application/json").apply {
                    // The Authorization header is set only when a token is returned; otherwise the
                    // request is sent without it.
                    media.bearerToken(url)?.let { header("Authorization", "Bearer $it") }
                }.build()
            val raw =
                try {
                    media.client.newCall(req).execute().use { r ->
                        val text = r.body?.string().orEmpty()
                        // The body is read before the status check so error responses can be
                        // parsed, and a missing body becomes an empty string.
                        if (!r.isSuccessful) {
                            val parsed = parseErrorBody(text)
                            // When the parsed message is null, the fallback reads like "Upload
                            // failed (HTTP 413)".
                            throw ApiException.Http(r.code, parsed.first, parsed.second ?: "Upload failed (HTTP ${r.code})")
                        }
                        text
                    }
                } catch (e: IOException) {
                    throw ApiException.Network(e)
                }
            try {
                decodeEnvelope(raw, HostedApp.serializer())
            } catch (e: Exception) {
                // Any decoding failure, whatever its type, is wrapped as a decoding error.
                throw ApiException.Decoding(e)
            }
        }
}
