/*
 * Holds one immutable snapshot of chat search: the query, quick and message results, a searching
 * flag, an optional error, the filters, and channel, DM and member lists.
 */
package com.fenraro.app.feature.chat.search

import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.WorkspaceMember

/**
 * With all defaults, the state is empty and idle, with no error.
 */
data class SearchState(
    val query: String = "",
    val quick: List<QuickSearchItem> = emptyList(),
    val messages: List<MessageSearchResult> = emptyList(),
    val isSearching: Boolean = false,
    val error: String? = null,
    val filters: SearchFilters = SearchFilters(),
    val channels: List<Channel> = emptyList(),
    val dms: List<DMChannel> = emptyList(),
    val members: List<WorkspaceMember> = emptyList(),
)
