package com.fenraro.app.feature.apps

data class AccessState(
    val appId: String,
    val level: String = AppAccessLevel.WORKSPACE.wire,
    val allowedUserIds: Set<String> = emptySet(),
    val isLoading: Boolean = true,
    /**
     * The level the server has for this app. The public-share warning keys off it, so it
     * fires on every switch to `public` from a non-public saved level. Null until loaded.
     */
    val savedLevel: String? = null,
) {
    /**
     * Compares wire strings, so a null or unknown savedLevel counts as non-public and selecting
     * public still raises the warning.
     */
    val needsPublicWarning: Boolean get() = level == AppAccessLevel.PUBLIC.wire && savedLevel != AppAccessLevel.PUBLIC.wire
    /** Editing is only offered once a live [savedLevel] is known — never a guessed default. */
    val canEdit: Boolean get() = !isLoading && savedLevel != null
}
