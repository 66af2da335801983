/*
 * Serializable search reply; missing fields decode to empty results and zero total.
 */
package com.fenraro.app.feature.chat.search

import kotlinx.serialization.Serializable

@Serializable
data class MessageSearchResponse(
    val results: List<MessageSearchResult> = emptyList(),
    val total: Int = 0,
)
