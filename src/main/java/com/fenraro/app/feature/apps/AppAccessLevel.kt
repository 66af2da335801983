package com.fenraro.app.feature.apps

/** Access levels for an app. */
enum class AppAccessLevel(
    val wire: String,
    val label: String,
    val summary: String,
) {
    WORKSPACE("workspace", "Workspace", "All workspace members can access this app."),
    /**
     * ADMIN is left out of sheetOptions, so the sheet never offers it; from("admin") still maps to
     * it.
     */
    ADMIN("admin", "Admins", "Workspace owners and admins only."),
    PUBLIC("public", "Public", "Anyone with the link can access this app. No login required."),
    RESTRICTED("restricted", "Restricted", "Only selected users and admins can access this app."),
    ;

    companion object {
        // Unknown wire values fall back to workspace.
        fun from(raw: String?): AppAccessLevel = entries.firstOrNull { it.wire == raw } ?: WORKSPACE

        /** The levels offered on the change-access sheet. */
        val sheetOptions: List<AppAccessLevel> = listOf(WORKSPACE, RESTRICTED, PUBLIC)
    }
}
