/*
 * Parses a history response body into a list of session summaries and a page count, accepting
 * several envelope shapes. Both lookups tolerate missing keys, so odd payloads give an empty or
 * partial page instead of an error.
 */
package com.fenraro.app.feature.huddle

import com.fenraro.app.core.network.nzeroJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull

internal data class MeetingHistoryPage(
    val sessions: List<HuddleSessionSummary>,
    val totalPages: Int,
) {
    companion object {
        fun parse(body: String): MeetingHistoryPage {
            val root = nzeroJson.parseToJsonElement(body)
            // Any other root, such as a bare string or number, fails here with
            // IllegalArgumentException.
            require(root is JsonObject || root is JsonArray) { "Not a history page" }
            val rootObject = root as? JsonObject
            val data = rootObject?.get("data")
            val dataObject = data as? JsonObject
            // Lookup order is data as an array, top-level results, data.results, then the root
            // itself as an array; with none of these, items is null and the page is empty.
            val items = data as? JsonArray
                ?: rootObject?.get("results") as? JsonArray
                ?: dataObject?.get("results") as? JsonArray
                ?: root as? JsonArray
            val meta = rootObject?.get("meta") ?: dataObject?.get("meta")
            // An entry that fails to decode is dropped, so one bad item does not discard the rest
            // of the page.
            val sessions = items.orEmpty().mapNotNull {
                runCatching { nzeroJson.decodeFromJsonElement<HuddleSessionSummary>(it) }.getOrNull()
            }
            // A missing, non-primitive or non-integer total_pages gives 1, and coerceAtLeast also
            // lifts 0 or negative counts to 1.
            val totalPages = (meta as? JsonObject)?.get("total_pages")
                ?.let { it as? JsonPrimitive }
                ?.intOrNull ?: 1
            return MeetingHistoryPage(sessions, totalPages.coerceAtLeast(1))
        }
    }
}
