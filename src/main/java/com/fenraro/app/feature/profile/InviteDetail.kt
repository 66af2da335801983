package com.fenraro.app.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What `GET /invites/{code}/` tells a redeemer before joining. */
@Serializable
data class InviteDetail(
    @SerialName("workspace_name") val workspaceName: String = "",
    @SerialName("created_by_name") val createdByName: String? = null,
    val exhausted: Boolean? = null,
)
