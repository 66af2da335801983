package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a Huddle agent.
 *
 *   name          – agent name
 *   description   – short description of what the agent does
 *   webhook_url   – webhook URL the agent receives events on
 *   sandbox_size_mb – sandbox size in megabytes
 *   llm_model     – LLM model identifier
 *   is_huddle_agent – marks the agent as a Huddle agent
 *   source_channel_id – the channel this agent was created for
 */
@Serializable
internal data class HuddleAgentCreateRequest(
    val name: String,
    val description: String,
    @SerialName("webhook_url") val webhookUrl: String,
    @SerialName("sandbox_size_mb") val sandboxSizeMb: Int,
    @SerialName("llm_model") val llmModel: String,
    @SerialName("is_huddle_agent") val isHuddleAgent: Boolean,
    @SerialName("source_channel_id") val sourceChannelId: String,
)
