package com.fenraro.app.feature.later

/**
 * UI state for the Later screen.
 */
data class LaterState(
    val items: List<SavedItem> = emptyList(),
    val selected: SavedStatus = SavedStatus.IN_PROGRESS,
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val error: String? = null,
    val undoable: SavedItem? = null,
) {
    /** Items whose status matches the selected tab. */
    val filtered: List<SavedItem>
        get() = items.filter { it.status == selected.wire }

    /** Number of items whose status is in progress. */
    val inProgressCount: Int
        get() = items.count { it.status == SavedStatus.IN_PROGRESS.wire }
}
