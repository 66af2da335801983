package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An artifact produced in a huddle. */
@Serializable
data class HuddleArtifactItem(
    val id: String,
    @SerialName("artifact_type") val artifactType: String = "",
    val title: String = "",
    val content: String = "",
    val created: String? = null,
)
