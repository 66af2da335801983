package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A drive entry as listed in [DrivesResponse]. */
@Serializable
data class DriveInfo(
  val id: String,
  val name: String? = null,
  // The drive's bot app, kept as a raw string.
  @SerialName("bot_app") val botApp: String? = null,
  @SerialName("agent_ids") val agentIds: List<String>? = null,
)
