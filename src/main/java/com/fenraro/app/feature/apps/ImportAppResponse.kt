package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

// Response of an app import. Only `slug` is required; the other fields fall back to their
// defaults when absent from the payload.
@Serializable
data class ImportAppResponse(
    val slug: String,
    val name: String = "",
    val description: String? = null,
    val created: Boolean? = null,
)
