package com.fenraro.app.feature.huddle

/** The detail panel of one meeting: its summary artifact, while loading and once loaded or failed. */
data class MeetingDetail(
    val session: HuddleSessionSummary,
    val isLoading: Boolean = true,
    val summary: String? = null,
    val error: String? = null,
)
