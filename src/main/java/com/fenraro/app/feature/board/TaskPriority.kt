/*
 * Pairs each task priority with its server wire string, display label and glyph, and parses wire
 * strings back into priorities.
 */
package com.fenraro.app.feature.board

enum class TaskPriority(val wire: String, val label: String, val glyph: String) {
    NONE("none", "None", "–"),
    LOW("low", "Low", "↓"),
    MEDIUM("medium", "Medium", "="),
    HIGH("high", "High", "↑"),
    URGENT("urgent", "Urgent", "‼");

    companion object {
        /**
         * The input is lowercased before matching, so "HIGH" gives HIGH; null or unknown values
         * fall back to NONE.
         */
        fun fromWire(value: String?): TaskPriority = entries.firstOrNull { it.wire == value?.lowercase() } ?: NONE
    }
}
