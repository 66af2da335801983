package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.Serializable

/** Response envelope holding the list of drives. */
@Serializable
data class DrivesResponse(val drives: List<DriveInfo> = emptyList())
