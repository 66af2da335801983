/*
 * Turns a JSON object that describes a chat widget into one case of the sealed ChatWidget
 * hierarchy, choosing the case by the lowercased `type` field. Each branch of fromJson reads its
 * fields through the JsonObject helpers at the bottom (str, num, bool, arr, items). Those helpers
 * never throw on a wrong shape; they return null, false or an empty list instead. List entries
 * that aren't objects, or that fail range checks, are dropped, so a widget is still built from
 * partial data. The string overload parses text first and then sends the resulting object through
 * the same branches.
 */
package com.fenraro.app.feature.widgets

import com.fenraro.app.core.network.nzeroJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Widget payload carried as JSON in a chat reply, parsed here into a typed widget.
 *
 * The `type` field is open-ended: known types become typed cases and everything else becomes
 * [Unknown], so an unrecognised type still yields a widget with its type and title.
 */
sealed interface ChatWidget {
    /**
     * Lowercase routing key, fixed for each known case; only Unknown carries whatever lowercased
     * type was received.
     */
    val type: String
    /**
     * Read from the top-level `title` field by str, which accepts any primitive, so a numeric
     * title 5 arrives as "5".
     */
    val title: String?

    data class Item(val label: String, val value: String? = null, val checked: Boolean = false)
    /**
     * The value is clamped to 0..100 during parsing, so a JSON value of 150 arrives as 100.0 and a
     * missing or non-numeric one as 0.0.
     */
    data class Bar(val label: String, val value: Double, val color: String?)
    /**
     * Every field is kept as text because str takes any primitive, so a numeric value 12 becomes
     * "12" and a missing label or value becomes "".
     */
    data class Metric(val label: String, val value: String, val unit: String?, val trend: String?, val delta: String?)
    data class Event(val label: String, val description: String?, val time: String?, val status: String?)
    data class Card(val title: String, val body: String?, val icon: String?, val color: String?)
    /**
     * Votes come from truncating the parsed number, so 3.7 becomes 3, while bare string options
     * get 0 votes.
     */
    data class PollOption(val label: String, val votes: Int)
    data class EmailMessage(val from: String, val to: String, val date: String, val body: String, val collapsed: Boolean)
    /**
     * Each service link is independently null when missing, and all four are null when `links` is
     * absent or isn't an object.
     */
    data class MusicLinks(val spotify: String?, val appleMusic: String?, val tidal: String?, val youtubeMusic: String?)
    /** A map point at [longitude]/[latitude] with optional label, description and color. */
    data class Marker(val longitude: Double, val latitude: Double, val label: String?, val description: String?, val color: String?)
    data class Deal(val name: String, val value: String, val stage: String)
    data class ContactField(val icon: String?, val label: String, val value: String)

    /**
     * ordered is true only for a JSON true or the string "true", and false otherwise.
     */
    data class ListWidget(override val title: String?, val items: List<Item>, val ordered: Boolean) : ChatWidget { override val type = "list" }
    data class Progress(override val title: String?, val bars: List<Bar>) : ChatWidget { override val type = "progress" }
    data class Kpi(override val title: String?, val metrics: List<Metric>) : ChatWidget { override val type = "kpi" }
    data class Timeline(override val title: String?, val events: List<Event>) : ChatWidget { override val type = "timeline" }
    data class Checklist(override val title: String?, val items: List<Item>) : ChatWidget { override val type = "checklist" }
    /**
     * Center and zoom are null when absent or out of range (longitude -180..180, latitude -90..90,
     * zoom 0..22), so a renderer must supply its own defaults.
     */
    data class MapWidget(
        override val title: String?,
        val centerLng: Double?,
        val centerLat: Double?,
        val zoom: Double?,
        val markers: List<Marker>,
        /** Route points as `[lng, lat]` pairs, in order. */
        val route: List<Pair<Double, Double>>,
        val routeSummary: String?,
        val profile: String?,
        val steps: List<String>,
    ) : ChatWidget { override val type = "map" }
    data class Cards(override val title: String?, val cards: List<Card>) : ChatWidget { override val type = "cards" }
    /**
     * closed follows the same bool rule, so a missing or malformed flag leaves the poll open, and
     * a missing question becomes "".
     */
    data class Poll(override val title: String?, val question: String, val options: List<PollOption>, val closed: Boolean) : ChatWidget {
        override val type = "poll"
        /**
         * Recomputed on each access as the sum of all option votes, e.g. options with 2 and 5
         * votes give 7, and no options give 0.
         */
        val total: Int get() = options.sumOf { it.votes }
    }
    data class Email(override val title: String?, val subject: String, val messages: List<EmailMessage>) : ChatWidget { override val type = "email" }
    data class Image(override val title: String?, val url: String?, val caption: String?, val alt: String?) : ChatWidget { override val type = "image" }
    data class Music(override val title: String?, val track: String, val artist: String?, val album: String?, val artworkUrl: String?, val duration: String?, val links: MusicLinks) : ChatWidget { override val type = "music" }
    data class Webpage(override val title: String?, val url: String?) : ChatWidget { override val type = "webpage" }
    data class Quote(override val title: String?, val text: String, val attribution: String?) : ChatWidget { override val type = "quote" }
    /**
     * Holds nothing beyond type and title; the type keeps the lowercased spelling that fromJson
     * routed on.
     */
    data class Unknown(override val type: String, override val title: String?) : ChatWidget
    /**
     * Rows are not checked against columns, so a row may be shorter or longer than the header.
     * Array rows map null or array cells to "", and a bare row becomes one cell or none, e.g. rows
     * ["a", null] give [["a"], []].
     */
    data class Table(override val title: String?, val columns: List<String>, val rows: List<List<String>>) : ChatWidget { override val type = "table" }
    /**
     * deal is null unless `deal` is a JSON object, and when it is an object its missing parts
     * become empty strings.
     */
    data class Contact(override val title: String?, val name: String, val role: String?, val company: String?, val avatar: String?, val fields: List<ContactField>, val deal: Deal?) : ChatWidget { override val type = "contact" }

    /**
     * Entry points for parsing, plus the item reader used by the list and checklist branches.
     */
    companion object {
        /** Parse a raw JSON object into a widget; null only when there's no non-blank `type` to route on. */
        fun fromJson(obj: JsonObject): ChatWidget? {
            // Because str turns any primitive into text, a numeric type becomes e.g. "5" and lands
            // in Unknown, "MAP" is handled like "map", and a missing, null or blank type returns
            // null.
            val type = obj.str("type")?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
            val title = obj.str("title")
            return when (type) {
                "list" -> ListWidget(title, obj.items("items"), ordered = obj.bool("ordered"))

                "progress" -> Progress(title, obj.arr("bars").mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    // Non-object bars are skipped, and a bar without a label gets an empty one
                    // rather than being dropped.
                    Bar(o.str("label").orEmpty(), (o.num("value") ?: 0.0).coerceIn(0.0, 100.0), o.str("color"))
                })

                "kpi" -> Kpi(title, obj.arr("metrics").mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    // Non-object metrics are skipped; only label and value default to "", while
                    // unit, trend and delta stay null when absent.
                    Metric(o.str("label").orEmpty(), o.str("value").orEmpty(), o.str("unit"), o.str("trend"), o.str("delta"))
                })

                "timeline" -> Timeline(title, obj.arr("events").mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    // Events keep their array order, and non-object entries are skipped without
                    // leaving gaps.
                    Event(o.str("label").orEmpty(), o.str("description"), o.str("time"), o.str("status"))
                })

                "checklist" -> Checklist(title, obj.items("items"))

                "map" -> MapWidget(
                    title,
                    centerLng = obj.num("center_lng")?.takeIf { it.isFinite() && it in -180.0..180.0 },
                    centerLat = obj.num("center_lat")?.takeIf { it.isFinite() && it in -90.0..90.0 },
                    zoom = obj.num("zoom")?.takeIf { it.isFinite() && it in 0.0..22.0 },
                    markers = obj.arr("markers").mapNotNull { e ->
                        val o = e as? JsonObject ?: return@mapNotNull null
                        // A marker needs both coordinates, and num also accepts numbers written as
                        // strings such as "12.5".
                        val lng = o.num("longitude") ?: return@mapNotNull null
                        val lat = o.num("latitude") ?: return@mapNotNull null
                        // Invalid points are dropped rather than clamped, so a longitude of 200 or
                        // an infinite latitude removes the whole marker.
                        if (!lat.isFinite() || lat !in -90.0..90.0 || !lng.isFinite() || lng !in -180.0..180.0) return@mapNotNull null
                        Marker(lng, lat, o.str("label"), o.str("description"), o.str("color"))
                    },
                    // `route_geometry.coordinates` is an array of [lng, lat] pairs — skip malformed points.
                    route = ((obj["route_geometry"] as? JsonObject)?.get("coordinates") as? JsonArray)
                        ?.mapNotNull { pt ->
                            val lng = (pt as? JsonArray)?.getOrNull(0)?.num() ?: return@mapNotNull null
                            // A point needs at least two numeric entries, and extra entries are
                            // ignored. A missing `route_geometry` or a non-array `coordinates`
                            // makes the chain null, which orEmpty turns into an empty route.
                            val lat = (pt as? JsonArray)?.getOrNull(1)?.num() ?: return@mapNotNull null
                            if (!lat.isFinite() || lat !in -90.0..90.0 || !lng.isFinite() || lng !in -180.0..180.0) return@mapNotNull null
                            lng to lat
                        }.orEmpty(),
                    routeSummary = obj.str("route_summary"),
                    profile = obj.str("profile"),
                    steps = obj.arr("steps").mapNotNull { it.text() },
                )

                "cards" -> Cards(title, obj.arr("cards").mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    // Cards without a title get "", while body, icon and color stay null when
                    // absent.
                    Card(o.str("title").orEmpty(), o.str("body"), o.str("icon"), o.str("color"))
                })

                "poll" -> Poll(title, obj.str("question").orEmpty(), obj.arr("options").mapNotNull { e ->
                    when (e) {
                        is JsonObject -> PollOption(e.str("label").orEmpty(), (e.num("votes") ?: 0.0).toInt())
                        else -> e.text()?.let { PollOption(it, 0) }
                    }
                }, obj.bool("closed"))

                "email" -> Email(title, obj.str("subject").orEmpty(), obj.arr("messages").mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    // Missing header or body fields become empty strings, and collapsed is false
                    // unless given as true.
                    EmailMessage(o.str("from").orEmpty(), o.str("to").orEmpty(), o.str("date").orEmpty(), o.str("body").orEmpty(), o.bool("collapsed"))
                })

                "image" -> Image(title, obj.str("url"), obj.str("caption"), obj.str("alt"))

                "music" -> {
                    // A `links` value that is absent or not an object yields null here, and the
                    // safe calls below then fill MusicLinks with nulls instead of failing.
                    val links = obj["links"] as? JsonObject
                    Music(
                        title = title,
                        track = obj.str("track").orEmpty(),
                        artist = obj.str("artist"),
                        album = obj.str("album"),
                        artworkUrl = obj.str("artwork_url"),
                        duration = obj.str("duration"),
                        links = MusicLinks(links?.str("spotify"), links?.str("apple_music"), links?.str("tidal"), links?.str("youtube_music")),
                    )
                }

                "webpage" -> Webpage(title, obj.str("url"))

                "quote" -> Quote(title, obj.str("text").orEmpty(), obj.str("attribution"))

                "table" -> Table(title, obj.arr("columns").mapNotNull { it.text() }, obj.arr("rows").map { row ->
                    when (row) {
                        is JsonArray -> row.map { it.text().orEmpty() }
                        else -> listOfNotNull(row.text())
                    }
                })

                "contact" -> Contact(
                    title, obj.str("name").orEmpty(), obj.str("role"), obj.str("company"), obj.str("avatar"),
                    fields = obj.arr("fields").mapNotNull { e ->
                        val o = e as? JsonObject ?: return@mapNotNull null
                        // Non-object fields are skipped; icon may stay null while label and value
                        // default to "".
                        ContactField(o.str("icon"), o.str("label").orEmpty(), o.str("value").orEmpty())
                    },
                    deal = (obj["deal"] as? JsonObject)?.let { Deal(it.str("name").orEmpty(), it.str("value").orEmpty(), it.str("stage").orEmpty()) },
                )

                else -> Unknown(type, title) // unrecognised type keeps its name and title
            }
        }

        /** Convenience: parse a JSON *string*; null when it isn't a JSON object. */
        fun fromJson(text: String): ChatWidget? = runCatching { nzeroJson.parseToJsonElement(text) as? JsonObject }
            .getOrNull()?.let { fromJson(it) }

        /**
         * Object items take label (or ""), value and checked. Primitives go through text() and
         * become label-only items. JSON null and nested arrays give no text and are dropped, e.g.
         * ["a", null, {"label":"b","checked":true}] yields two items.
         */
        private fun JsonObject.items(key: String): List<Item> = arr(key).mapNotNull { e ->
            when (e) {
                is JsonObject -> Item(e.str("label").orEmpty(), e.str("value"), e.bool("checked"))
                else -> e.text()?.let { Item(it) } // a bare string item is just a label
            }
        }
    }
}

/** Display text of an element: a primitive's content, or an object's `label` (falling back to `value`). */
internal fun JsonElement.text(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> content
    is JsonObject -> str("label") ?: str("value")
    else -> null
}

/** Numeric value of a primitive, also accepting numbers written as strings. */
internal fun JsonElement.num(): Double? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.doubleOrNull ?: it.content.toDoubleOrNull() }

/**
 * Returns content for strings, numbers and booleans alike, so 3 gives "3". Absent keys, JSON null,
 * objects and arrays give null.
 */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * Delegates to JsonElement.num, so missing keys, null, non-numeric strings and nested structures
 * all give null.
 */
internal fun JsonObject.num(key: String): Double? = this[key]?.num()

/**
 * Only a JSON true or the string "true" yields true; absent, null, non-primitive and other values
 * read as false.
 */
internal fun JsonObject.bool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.content == "true") } ?: false

/**
 * A missing key or a non-array value, such as a single object, gives an empty list, so callers can
 * map over the result without null checks.
 */
internal fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray) ?: emptyList()

/** List items from either objects (`label`/`text`/`value`, `checked`) or bare primitives; nulls are skipped. */
internal fun JsonObject.items(key: String): List<ChatWidget.Item> = arr(key).mapNotNull { element ->
    when {
        // The label tries label, then text, then value. The value is kept only when a label
        // exists, so {"value":"x"} becomes label "x" with no value instead of repeating it.
        element is JsonObject -> ChatWidget.Item(
            element.str("label") ?: element.str("text") ?: element.str("value") ?: "",
            if (element.str("label") != null) element.str("value") else null,
            element.bool("checked"),
        )
        // JsonNull is itself a JsonPrimitive, hence the explicit exclusion, and numbers and
        // booleans become their text, e.g. 3 gives the label "3".
        element is JsonPrimitive && element !is JsonNull -> ChatWidget.Item(element.jsonPrimitive.content)
        else -> null
    }
}
