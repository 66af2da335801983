package com.fenraro.app.feature.sidebar

/** Full-screen pages opened from the sidebar. */
enum class SidebarPage {
    /**
     * Each value names one full-screen page that openPage can show.
     */
    PROFILE, INVITE, SCAN_INVITE, DEVICES, CREATE_CHANNEL, NEW_DM, CREATE_AGENT,
}
