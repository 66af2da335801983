package com.fenraro.app.feature.huddle

/** The meetings list plus search, loading and paging flags and the selected detail. */
data class MeetingsState(
    val workspaceId: String,
    val query: String = "",
    val activeQuery: String = "",
    val sessions: List<HuddleSessionSummary> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val hasLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadError: String? = null,
    val error: String? = null,
    val selected: MeetingDetail? = null,
) {
    /** True while a further page of results can be fetched. */
    val hasMore: Boolean get() = page < totalPages
}
