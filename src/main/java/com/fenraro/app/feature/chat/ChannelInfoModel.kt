/*
 * Holds a channel's info-screen state in a StateFlow, seeded from the optional channel.
 * loadMembers fills the member list, saveTopic and saveDescription send one trimmed field by PUT
 * and copy it into state only on success, and leave posts a leave request and sets left. Each
 * ApiException becomes a user message in error instead of propagating.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Members + topic/description editing + leaving, for a channel. */
class ChannelInfoModel(
    private val api: ApiClient,
    private val channelId: String,
    channel: Channel?,
) {
    /**
     * A null channel starts with an empty topic and description.
     */
    private val _state = MutableStateFlow(
        ChannelInfoState(topic = channel?.topic ?: "", description = channel?.description ?: ""),
    )
    val state: StateFlow<ChannelInfoState> = _state.asStateFlow()

    suspend fun loadMembers() {
        try {
            val resp = api.request("GET", "/channels/$channelId/members", ChannelMembersResponse.serializer())
            _state.update { it.copy(members = resp.members) }
        } catch (e: ApiException) {
            // Keeps any list already loaded, and turns a never-loaded null into an empty list, so
            // members is non-null after the first attempt.
            _state.update { it.copy(members = it.members ?: emptyList(), error = e.userMessage) }
        }
    }

    suspend fun saveTopic(topic: String) =
        update("topic", topic.trim()) { s, v -> s.copy(topic = v) }

    suspend fun saveDescription(description: String) =
        update("description", description.trim()) { s, v -> s.copy(description = v) }

    /**
     * For example, saveTopic("  hi ") sends {"topic":"hi"}, then sets topic to "hi" and clears
     * error. On ApiException it returns false and changes only error.
     */
    private suspend fun update(field: String, value: String, apply: (ChannelInfoState, String) -> ChannelInfoState): Boolean =
        try {
            api.send(
                "PUT", "/channels/$channelId/",
                buildJsonObject { put(field, JsonPrimitive(value)) },
            )
            _state.update { apply(it, value).copy(error = null) }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
            false
        }

    suspend fun leave(): Boolean =
        try {
            api.send("POST", "/channels/$channelId/leave")
            _state.update { it.copy(left = true) }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
            false
        }
}
