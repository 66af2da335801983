package com.fenraro.app.feature.huddle

import com.fenraro.app.core.network.nzeroJson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** A parsed page of chat messages plus the server's reported total page count. */
data class HuddleChatPage(
    val messages: List<HuddleChatMessage>,
    val totalPages: Int,
) {
    companion object {
        /**
         * Parses a chat response, accepting these shapes:
         *  - `{ "data": { "results": [...], "meta": { "total_pages": N } } }`
         *  - `{ "results": [...], "meta": { "total_pages": N } }` (unwrapped)
         *  - `{ "data": [...], "meta": { "total_pages": N } }`
         * A root that isn't a JSON object parses as an empty single page; entries that fail to
         * decode are skipped.
         */
        fun parse(body: String): HuddleChatPage {
            // Invalid JSON still throws here; only a valid non-object root becomes an empty page.
            val root = nzeroJson.parseToJsonElement(body) as? JsonObject ?: return HuddleChatPage(emptyList(), 1)
            val data = root["data"] as? JsonObject
            // Flat results win over wrapped ones, and a "data" array is used only when "data" is
            // not an object; any other non-array value yields an empty page.
            val list = (root["results"] ?: data?.get("results") ?: data?.get("data") ?: root["data"]) as? JsonArray
            val meta = (root["meta"] ?: data?.get("meta")) as? JsonObject
            val messages = (list ?: JsonArray(emptyList())).mapNotNull {
                // One malformed entry is dropped rather than failing the whole page.
                runCatching { nzeroJson.decodeFromJsonElement(HuddleChatMessage.serializer(), it) }.getOrNull()
            }
            // A missing, non-numeric or out-of-range total_pages is treated as one page.
            val totalPages = (meta?.get("total_pages") as? JsonPrimitive)?.intOrNull ?: 1
            return HuddleChatPage(messages, totalPages)
        }
    }
}
