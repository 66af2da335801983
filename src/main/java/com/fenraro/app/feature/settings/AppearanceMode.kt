package com.fenraro.app.feature.settings

/** Light, dark or follow the system; [wire] is the value stored in the theme document's `mode`. */
enum class AppearanceMode(val wire: String, val label: String) {
    /**
     * Fallback in fromWire, so a null or unknown stored value selects this mode.
     */
    SYSTEM("system", "System"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark");

    companion object {
        /** An unknown or missing value follows the system. */
        fun fromWire(value: String?): AppearanceMode = entries.firstOrNull { it.wire == value } ?: SYSTEM
    }
}
