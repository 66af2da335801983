/*
 * Defines the closed set of widget shapes a chat message can carry, each an immutable data class
 * holding already-decoded values. Because the interface is sealed, an exhaustive when over
 * ChatWidget can cover every variant without an else branch, and adding a variant makes each such
 * when fail to compile until it handles the new case. Choice and Page keep parts of their payload
 * as raw JSON elements rather than typed fields. MapWidget and Marker feed MapMath, which turns
 * their coordinates into a camera, map tiles and directions links.
 */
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
     * value and max are stored as given, with no check that value lies between zero and max.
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
     * Each route pair is read as longitude first, latitude second: MapMath.directionsUrl falls
     * back to route when markers is empty and writes each pair as second,first, that is lat,lng.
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
     * options stay raw JSON, so an entry may be a string, an object or any other element kind.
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

    data class Button(val label: String, val style: String, val url: String?)

    /**
     * MapMath.geoUri keeps only letters, digits, spaces and the marks .,'- from label, cuts it to
     * 60 characters, and omits the name when nothing but blanks remains.
     */
    data class Marker(
        val name: String,
        val kind: String?,
        val latitude: Double,
        val longitude: Double,
        val label: String?,
    )
}
