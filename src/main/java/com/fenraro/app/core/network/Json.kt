package com.fenraro.app.core.network

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Lenient JSON configuration. */
val nzeroJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

/**
 * Decode a raw JSON body into [T], tolerating two shapes:
 *  1. A bare `T`
 *  2. An envelope `{ "data": T, ... }`
 */
fun <T> decodeEnvelope(body: String, deserializer: DeserializationStrategy<T>): T {
    val json = nzeroJson
    val tree = json.parseToJsonElement(body)
    val data = (tree as? JsonObject)?.get("data")
    if (data != null) {
        runCatching { return json.decodeFromJsonElement(deserializer, data) }
    }
    return json.decodeFromJsonElement(deserializer, tree)
}

/**
 * Pull (error code, message, details) out of a server error body.
 *
 * Handles `{ "error": { "code", "message", "details" } }`, `{ "error": "…" }`,
 * `{ "detail": "…" }`, and a bare `{ "message": "…" }`.
 */
fun parseErrorBody(body: String?): Triple<String?, String?, String?> {
    if (body.isNullOrBlank()) return Triple(null, null, null)
    val obj = runCatching { nzeroJson.parseToJsonElement(body).jsonObject }.getOrNull()
        ?: return Triple(null, null, null)

    obj["error"]?.let { errorEl ->
        when (errorEl) {
            is JsonObject -> return Triple(
                errorEl.str("code"),
                errorEl.str("message"),
                errorEl["details"]?.toString(),
            )
            is JsonPrimitive -> return Triple(null, errorEl.contentOrNull, null)
            else -> Unit
        }
    }
    // Fall back to a top-level `detail` or `message` string.
    return Triple(null, obj.str("detail") ?: obj.str("message"), null)
}

private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/** Safe object accessor for loosely-typed payloads. */
fun JsonElement.asObjectOrNull(): JsonObject? = this as? JsonObject
