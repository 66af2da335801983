package com.fenraro.app.feature.settings

import kotlinx.serialization.Serializable

/**
 * The persisted theme document.
 */
@Serializable
data class ThemePrefs(
    val v: Int = 2,
    /** Workspace key → palette id. */
    val themeByWorkspace: Map<String, String> = emptyMap(),
    val mode: String = AppearanceMode.SYSTEM.wire,
    val fontSize: String = "default",
    val compact: Boolean = false,
    val updatedAt: Double = 0.0,
)
