/*
 * Models a serializable message record whose snake_case JSON keys map to camelCase properties.
 */
package com.fenraro.app.feature.chat.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and channel_id are required when decoding; a missing content becomes empty and the other
 * missing fields become null.
 */
@Serializable
data class SearchedMessage(
    val id: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("user_id") val userId: String? = null,
    val content: String = "",
    val created: String? = null,
    @SerialName("parent_id") val parentId: String? = null,
    val user: Author? = null,
) {
    /**
     * The author requires an id, and a missing display_name decodes as empty.
     */
    @Serializable
    data class Author(
        val id: String,
        @SerialName("display_name") val displayName: String = "",
    )
}
