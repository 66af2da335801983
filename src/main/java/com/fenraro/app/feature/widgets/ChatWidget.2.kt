package com.fenraro.app.feature.widgets

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A decoded agent UI widget.
 */
sealed interface ChatWidget {
    data class Card(
        val title: String,
        val description: String?,
        val tone: String?,
        val fields: List<Pair<String, String?>>,
        val buttons: List<Button>,
        val imageUrl: String?,
    ) : ChatWidget

    /**
     * Value is read against max, so a fill fraction is value divided by max; nothing here bounds
     * value or guards max of zero.
     */
    data class Progress(val value: Double, val max: Double, val label: String?) : ChatWidget

    data class Table(val columns: List<String>, val rows: List<List<String?>>, val caption: String?) : ChatWidget

    data class Metric(
        val label: String,
        val value: String,
        val delta: String?,
        val deltaTrend: String?,
        val unit: String?,
        val icon: String?,
    ) : ChatWidget

    data class Image(val url: String, val caption: String?, val aspectRatio: String?, val tone: String?) : ChatWidget

    /**
     * Route points are (longitude, latitude) pairs, the same order MapMath.camera and toScreen
     * take.
     */
    data class MapWidget(
        val markers: List<Marker>,
        val route: List<Pair<Double, Double>>,
        val profile: String?,
        val title: String?,
        val caption: String?,
        val height: Int?,
        val zoom: Double?,
        val centerLng: Double?,
        val centerLat: Double?,
    ) : ChatWidget

    data class DateTime(
        val event: String,
        val datetime: String,
        val timezone: String?,
        val endDatetime: String?,
        val location: String?,
        val notes: String?,
        val calendar: String?,
    ) : ChatWidget

    /**
     * Options stay raw JSON so each one can be either a primitive or an object read through
     * text().
     */
    data class Choice(
        val key: String?,
        val prompt: String,
        val options: List<kotlinx.serialization.json.JsonElement>,
        val multiple: Boolean,
        val searchable: Boolean,
    ) : ChatWidget

    data class Confirmation(
        val key: String?,
        val title: String,
        val description: String?,
        val details: List<Pair<String, String>>,
        val confirmLabel: String,
        val cancelLabel: String,
        val tone: String?,
    ) : ChatWidget

    data class Input(
        val key: String?,
        val prompt: String,
        val placeholder: String?,
        val kind: String,
        val multiline: Boolean,
        val min: Double?,
        val max: Double?,
    ) : ChatWidget

    data class Page(
        val key: String?,
        val title: String,
        val output: kotlinx.serialization.json.JsonElement?,
        val from: String?,
    ) : ChatWidget

    /**
     * Rendered by the widget views; label is the visible text, and url, when present, is the link
     * the button opens.
     */
    data class Button(val label: String, val style: String, val url: String?)

    /**
     * Coordinates are plain degrees; MapMath pairs them as longitude first, latitude second when
     * building points.
     */
    data class Marker(
        val name: String,
        val kind: String?,
        val latitude: Double,
        val longitude: Double,
        val label: String?,
    )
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
 * Absent keys, JSON null and non-primitive values all read as null, so callers can chain fallbacks
 * with ?:.
 */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun JsonObject.num(key: String): Double? = this[key]?.num()

/**
 * Accepts a real boolean or the string "true"; anything else, including a missing key or "1", is
 * false.
 */
internal fun JsonObject.bool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.content == "true") } ?: false

/**
 * A missing key or a non-array value both yield an empty list, so callers never see null.
 */
internal fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray) ?: emptyList()

/** List items from either objects (`label`/`text`/`value`, `checked`) or bare primitives; nulls are skipped. */
internal fun JsonObject.items(key: String): List<ChatWidget.Item> = arr(key).mapNotNull { element ->
    when {
        // With a label, value is kept as a separate field; when text or value served as the
        // display text, the second field stays null so it is not repeated. No usable key gives an
        // empty string.
        element is JsonObject -> ChatWidget.Item(
            element.str("label") ?: element.str("text") ?: element.str("value") ?: "",
            if (element.str("label") != null) element.str("value") else null,
            element.bool("checked"),
        )
        // A bare primitive becomes an item with only its content; numbers and booleans turn into
        // their text form.
        element is JsonPrimitive && element !is JsonNull -> ChatWidget.Item(element.jsonPrimitive.content)
        else -> null
    }
}
