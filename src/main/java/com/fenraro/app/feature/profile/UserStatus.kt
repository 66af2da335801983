package com.fenraro.app.feature.profile

/** Four presence states with their wire values and display labels. */
enum class UserStatus(val wire: String, val label: String) {
    ONLINE("online", "Active"),
    AWAY("away", "Away"),
    DND("dnd", "Do Not Disturb"),
    OFFLINE("offline", "Offline");

    companion object {
        /**
         * Matches the exact wire string; unknown values, different casing, or null return null
         * instead of throwing.
         */
        fun fromWire(value: String?): UserStatus? = entries.firstOrNull { it.wire == value }
    }
}
