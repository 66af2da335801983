package com.fenraro.app.feature.intents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A routine as the quick-action picker lists it. */
@Serializable
data class RoutineSummary(
    val id: String,
    val name: String = "",
    @SerialName("bot_app_name") val botAppName: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)

/** Response of `GET /workspaces/{id}/bots/routines/`: `{ "routines": [...] }`. */
@Serializable
data class RoutinesResponse(val routines: List<RoutineSummary> = emptyList())
