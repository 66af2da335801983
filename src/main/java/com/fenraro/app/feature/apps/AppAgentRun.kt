package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One run of an agent inside a hosted app. */
@Serializable
data class AppAgentRun(
    val id: String,
    val status: String = "",
    val summary: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
)
