package com.fenraro.app.feature.chat.agent

import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.nzeroJson
import kotlinx.serialization.json.JsonObject

/**
 * It is anchored at both ends, so surrounding text fails, and hex of either case matches.
 */
private val UUID_SHAPE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/** True for a canonical 8-4-4-4-12 hex UUID. */
fun String?.isUuid(): Boolean = this != null && UUID_SHAPE.matches(this)

/** The `action_confirmation` metadata of a message, or null when it carries none. */
fun getActionMetadata(message: Message): ActionMetadata? {
    // Metadata that is null, an array or a primitive yields null.
    val obj = message.metadata as? JsonObject ?: return null
    // A decode failure becomes null instead of throwing. Even valid metadata is returned only when
    // it is a confirmation.
    val meta = runCatching { nzeroJson.decodeFromJsonElement(ActionMetadata.serializer(), obj) }.getOrNull()
    return meta?.takeIf { it.isConfirmation }
}
