@file:JvmName("PhoenixSocketKt")

package com.fenraro.app.core.realtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The primitive content at [key], or null. */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** The content of this element if it is a primitive, else null. */
fun JsonElement.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
