package com.fenraro.app.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `GET /calendar/status`: whether Google Calendar is connected, and whether it must be reconnected. */
@Serializable
data class CalendarStatus(
    val connected: Boolean = false,
    @SerialName("needs_reconnect") val needsReconnect: Boolean? = null,
)
