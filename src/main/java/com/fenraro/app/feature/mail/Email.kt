package com.fenraro.app.feature.mail

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A full JMAP Email object, populated from Email/get. Bodies are assembled here
 * from `bodyValues`.
 */
data class Email(
    val id: String,
    val subject: String = "(No subject)",
    val from: List<EmailAddress> = emptyList(),
    val to: List<EmailAddress> = emptyList(),
    val cc: List<EmailAddress>? = null,
    val receivedAt: String = "",
    val preview: String = "",
    val hasAttachment: Boolean = false,
    val keywords: Map<String, Boolean> = emptyMap(),
    val threadId: String? = null,
    val messageId: List<String>? = null,
    val inReplyTo: List<String>? = null,
    val references: List<String>? = null,
    /** Resolved text body — every text part's value. */
    val textBody: List<String>? = null,
    /** Resolved HTML body — every html part's value. Null/empty when there is no HTML part (plain text). */
    val htmlBody: List<String>? = null,
    val attachments: List<EmailAttachment>? = null,
    /** True when any fetched HTML part is flagged as truncated — [htmlBody] is partial. */
    val htmlTruncated: Boolean = false,
    /** Same for the plain-text body. */
    val textTruncated: Boolean = false,
) {
    /**
     * A keyword stored as false reads the same as an absent one.
     */
    val isRead: Boolean get() = keywords["\$seen"] == true
    val isFlagged: Boolean get() = keywords["\$flagged"] == true
    /**
     * Only the first sender is used; a first sender with a null displayName also gives "Unknown".
     */
    val senderName: String get() = from.firstOrNull()?.displayName ?: "Unknown"
    val senderEmail: String get() = from.firstOrNull()?.email ?: ""

    /** The received instant, or null when [receivedAt] isn't a parseable RFC 3339 string. */
    val receivedInstant: Instant?
        get() = runCatching { Instant.parse(receivedAt) }.getOrNull()

    /** The body as a single plain-text string. */
    val bodyText: String? get() = textBody?.joinToString("\n")

    /** The joined HTML body, or null when the message has no HTML part. */
    val bodyHtml: String? get() = htmlBody?.joinToString("\n")?.takeIf { it.isNotBlank() }

    fun withKeyword(key: String, on: Boolean): Email {
        // Turning a keyword off removes the key instead of storing false, so keywords only ever
        // gains true entries here.
        val next = if (on) keywords + (key to true) else keywords - key
        return copy(keywords = next)
    }

    companion object {
        const val KW_FLAGGED = "\$flagged"

        /**
         * Builds an [Email] from a JMAP Email/get object plus the shared `bodyValues` map.
         * Text parts come from [textBody]/[htmlBody], with the actual content resolved from
         * [bodyValues] by partId (or inline via the part's own `value`).
         * Returns null when the object has no id.
         */
        fun parse(obj: JsonObject, bodyValues: JsonObject? = null): Email? {
            val id = obj.str("id") ?: return null
            // An object-level bodyValues map takes precedence over the shared one passed in, so a
            // per-email map is never overridden by the caller's.
            val values = obj["bodyValues"] as? JsonObject ?: bodyValues
            return Email(
                id = id,
                subject = obj.str("subject") ?: "(No subject)",
                from = obj.addresses("from") ?: emptyList(),
                to = obj.addresses("to") ?: emptyList(),
                cc = obj.addresses("cc"),
                receivedAt = obj.str("receivedAt") ?: "",
                preview = obj.str("preview") ?: "",
                hasAttachment = (obj["hasAttachment"] as? JsonPrimitive)?.booleanOrNull ?: false,
                keywords = (obj["keywords"] as? JsonObject)
                    ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { k to it } }
                    ?.toMap() ?: emptyMap(),
                threadId = obj.str("threadId"),
                messageId = obj.strings("messageId"),
                inReplyTo = obj.strings("inReplyTo"),
                references = obj.strings("references"),
                textBody = (obj["textBody"] as? JsonArray)?.parts(values),
                htmlBody = (obj["htmlBody"] as? JsonArray)?.parts(values),
                attachments = (obj["attachments"] as? JsonArray)?.mapNotNull { part ->
                    val p = part as? JsonObject ?: return@mapNotNull null
                    // An attachment with no blobId or no type is skipped entirely; a missing or
                    // non-numeric size becomes 0, and a cid such as "<img1@x>" is stored as
                    // "img1@x", with an all-bracket cid becoming null.
                    EmailAttachment(
                        blobId = p.str("blobId") ?: return@mapNotNull null,
                        type = p.str("type") ?: return@mapNotNull null,
                        name = p.str("name"),
                        size = (p["size"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
                        cid = p.str("cid")?.trim('<', '>', ' ')?.takeIf(String::isNotEmpty),
                    )
                },
                htmlTruncated = obj["htmlBody"].truncated(values),
                textTruncated = obj["textBody"].truncated(values),
            )
        }

        /** The part content of a textBody/htmlBody array — each part's value, by partId or inline. */
        private fun JsonArray.parts(values: JsonObject?): List<String> = mapNotNull { part ->
            val p = part as? JsonObject ?: return@mapNotNull null
            // A partId entry in values wins over the part's inline value; the inline value is used
            // only when the partId is absent or has no string value there. Parts with neither are
            // dropped, so the list can be shorter than the JSON array.
            p.str("partId")?.let { (values?.get(it) as? JsonObject)?.str("value") } ?: p.str("value")
        }

        /** True when any part in the array is flagged `isTruncated: true` in [values]. */
        private fun JsonElement?.truncated(values: JsonObject?): Boolean {
            // A missing or non-array textBody/htmlBody counts as not truncated, as does a part
            // with no partId (inline values carry no truncation flag here).
            val parts = this as? JsonArray ?: return false
            return parts.any { part ->
                val id = (part as? JsonObject)?.str("partId") ?: return@any false
                (values?.get(id) as? JsonObject)?.get("isTruncated")?.let {
                    (it as? JsonPrimitive)?.booleanOrNull
                } == true
            }
        }

        private fun JsonObject.addresses(key: String): List<EmailAddress>? =
            (this[key] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Addresses without an email are dropped; a missing name stays null.
                EmailAddress(name = o.str("name"), email = o.str("email") ?: return@mapNotNull null)
            }

        /**
         * Unlike str, this keeps non-string primitives by their text, so [1, "a"] gives ["1",
         * "a"]; JSON null elements are dropped.
         */
        private fun JsonObject.strings(key: String): List<String>? =
            (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        /**
         * Only JSON strings count: a number or boolean under the key yields null rather than its
         * text, and so does JSON null.
         */
        internal fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /**
         * Missing, non-numeric or out-of-range values all read as 0, so 0 cannot be told apart
         * from absent.
         */
        internal fun JsonObject.int(key: String): Int =
            (this[key] as? JsonPrimitive)?.intOrNull ?: 0
    }
}
