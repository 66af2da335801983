/*
 * Holds the list of quick-search hits decoded from a response.
 */
package com.fenraro.app.feature.chat.search

import kotlinx.serialization.Serializable

/**
 * A missing results key decodes to an empty list.
 */
@Serializable
data class QuickSearchResponse(val results: List<QuickSearchItem> = emptyList())
