package com.fenraro.app.feature.chat.search

/** Optional search filters — all null/ANY by default means an unfiltered workspace-wide search. */
data class SearchFilters(
  val channelId: String? = null,
  val fromUserId: String? = null,
  val date: DateFilter = DateFilter.ANY,
) {
  /**
   * True when any one filter narrows the search; all defaults give false.
   */
  val isActive: Boolean get() = channelId != null || fromUserId != null || date != DateFilter.ANY
}
