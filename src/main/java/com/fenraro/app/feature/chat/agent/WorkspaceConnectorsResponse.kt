/*
 * Wraps the connection list, which decodes as empty when its key is missing.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceConnectorsResponse(val connections: List<UserConnectionInfo> = emptyList())
