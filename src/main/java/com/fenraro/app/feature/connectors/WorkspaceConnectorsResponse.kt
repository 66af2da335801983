package com.fenraro.app.feature.connectors

import kotlinx.serialization.Serializable

/** Connections shared with the whole workspace. */
@Serializable
data class WorkspaceConnectorsResponse(val connections: List<UserConnection> = emptyList())
