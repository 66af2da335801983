package com.fenraro.app.feature.studio

/** Tabs within an open Studio workspace. */
enum class StudioTab(val label: String) {
    /**
     * Declaration order is the tab order, and BUILD is the default tab in StudioState.
     */
    BUILD("Build"),
    SETTINGS("Settings"),
    DEPLOY("Deploy"),
    MONITOR("Monitor"),
    AGENTS("Agents"),
}
