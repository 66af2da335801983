package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

/**
 * A missing collaborators field decodes as an empty list.
 */
@Serializable
data class AppCollaboratorsResponse(
    val collaborators: List<AppCollaborator> = emptyList(),
)
