/*
 * Holds board labels as a serializable payload under one labels field.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

@Serializable
internal data class LabelsResponse(val labels: List<BoardLabel>)
