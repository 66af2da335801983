/*
 * Holds one routine run decoded by kotlinx.serialization, mapping snake_case wire keys to
 * properties.
 */
package com.fenraro.app.feature.routines

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; missing other keys fall back to defaults.
 */
@Serializable
data class RoutineRun(
    val id: String,
    @SerialName("trigger_source") val triggerSource: String = "",
    val status: String = "",
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    val error: String? = null,
    @SerialName("result_summary") val resultSummary: String? = null,
    val created: String? = null,
)
