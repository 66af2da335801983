/*
 * Pairs a routine with its runs for kotlinx serialization; runs is null when not supplied.
 */
package com.fenraro.app.feature.routines

import kotlinx.serialization.Serializable

@Serializable
data class RoutineDetail(
    val routine: Routine,
    val runs: List<RoutineRun>? = null,
)
