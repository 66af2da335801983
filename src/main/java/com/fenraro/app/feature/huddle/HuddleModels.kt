/*
 * Holds the huddle feature's JSON helpers: a packet JSON configuration, the rule for room names, a
 * lenient parser for agent steps, and readers that return null for absent or mistyped fields.
 */
package com.fenraro.app.feature.huddle

import com.fenraro.app.core.network.nzeroJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Copies every setting of nzeroJson and adds only encodeDefaults, so properties left at their
 * default values are still written into encoded packets.
 */
@PublishedApi
internal val PacketJson = Json(nzeroJson) { encodeDefaults = true }

// Raum-Name: "clovr-" + die ersten 20 Zeichen der Channel-ID ohne Bindestriche.
fun huddleRoomName(channelId: String): String = "clovr-" + channelId.replace("-", "").take(20)

/**
 * Never fails on a bad shape: a null or non-array element gives an empty list, and non-object
 * entries are dropped, so [{"tool":"x"}, 5] yields one step with step 0, an empty description and
 * tool "x".
 */
fun parseAgentSteps(element: JsonElement?): List<HuddleAgentStep> =
    (element as? JsonArray).orEmpty().mapNotNull { node ->
        val obj = node as? JsonObject ?: return@mapNotNull null
        HuddleAgentStep(
            step = (obj["step"] as? JsonPrimitive)?.intOrNull ?: 0,
            description = (obj["description"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            tool = (obj["tool"] as? JsonPrimitive)?.contentOrNull,
        )
    }

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

fun JsonObject.double_(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
