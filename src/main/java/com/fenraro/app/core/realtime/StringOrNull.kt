package com.fenraro.app.core.realtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The text of a JSON primitive in an event payload; null when absent, JSON null, an object or an array. */
fun stringOrNull(element: JsonElement?): String? = (element as? JsonPrimitive)?.contentOrNull
