package com.fenraro.app.feature.sidebar

/** The sidebar's bottom-bar (or rail) tabs, in display order. */
enum class SidebarTab(val label: String, val glyph: String) {
    /**
     * Declaration order is the display order, so reordering entries moves the tabs.
     */
    CHATS("Chats", "✉"),
    AGENTS("Agents", "✦"),
    HOME("Home", "⌂"),
    APPS("Apps", "▦"),
    WORKSPACE("Workspace", "☰"),
}
