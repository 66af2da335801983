/*
 * Pairs each routine trigger's wire string with a display label.
 */
package com.fenraro.app.feature.routines

enum class RoutineTrigger(
    val wire: String,
    val label: String,
) {
    SCHEDULE("schedule", "Schedule"),
    API("api", "API Webhook"),
    CHANNEL_EVENT("channel_event", "Channel Event"),
    ;

    companion object {
        /**
         * Unmatched or null input falls back to SCHEDULE.
         */
        fun from(raw: String?): RoutineTrigger =
            entries.firstOrNull { it.wire == raw } ?: SCHEDULE
    }
}
