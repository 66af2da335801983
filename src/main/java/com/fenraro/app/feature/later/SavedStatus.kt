package com.fenraro.app.feature.later

/**
 * Saved item status. The wire value is case-sensitive; `label` is the
 * human-readable form used in UI.
 */
enum class SavedStatus(val wire: String, val label: String) {
    /**
     * Wire values are camelCase and must match exactly, unlike the enum names.
     */
    IN_PROGRESS("inProgress", "In Progress"),
    ARCHIVED("archived", "Archived"),
    COMPLETED("completed", "Completed"),
}
