package com.fenraro.app.feature.routines

/** The schedule choices of a routine; [CUSTOM] takes the user's own cron expression. */
enum class SchedulePreset(
    val wire: String,
    val label: String,
    val cron: String,
) {
    HOURLY("hourly", "Every hour", "0 * * * *"),
    DAILY("daily", "Every day at 9:00", "0 9 * * *"),
    WEEKDAYS("weekdays", "Weekdays at 9:00", "0 9 * * 1-5"),
    WEEKLY("weekly", "Every Monday at 9:00", "0 9 * * 1"),
    /**
     * Empty cron, because the expression comes from the draft's customCron; edit() never matches a
     * routine to this entry.
     */
    CUSTOM("custom", "Custom", ""),
}
