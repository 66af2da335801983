package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One participant of a DM, as embedded in [DMChannel.members]. Only user_id is required. */
@Serializable
data class DMMember(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    /** Presence as last known to the server (e.g. "online"); seeds PresenceStore. */
    val status: String? = null,
    @SerialName("is_bot") val isBot: Boolean? = null,
    /** The bot app behind a bot member; null for humans. */
    @SerialName("bot_app_id") val botAppId: String? = null,
)
