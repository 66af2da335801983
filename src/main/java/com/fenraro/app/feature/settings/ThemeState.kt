package com.fenraro.app.feature.settings

import com.fenraro.app.ui.theme.ThemePalette
import com.fenraro.app.ui.theme.ThemePalettes

/**
 * The resolved theme the UI renders from.
 */
data class ThemeState(
    val prefs: ThemePrefs = ThemePrefs(),
    val activeWorkspaceSlug: String? = null,
    val palette: ThemePalette = ThemePalettes.ink,
) {
    /**
     * Derived on every read from the stored wire string, so whatever fromWire returns for an
     * unrecognised value is what the UI gets.
     */
    val mode: AppearanceMode get() = AppearanceMode.fromWire(prefs.mode)

    /** null = follow system. Otherwise force a scheme. */
    val forcedDark: Boolean?
        get() = when {
            // A palette without a dark variant always renders light, one
            // without a light variant always dark; the mode setting can't
            // override either.
            !palette.supportsDark -> false
            // Checked after supportsDark, so a palette with neither variant resolves to light
            // rather than dark.
            !palette.supportsLight -> true
            else -> when (mode) {
                // Only SYSTEM yields null, leaving the scheme to the device setting.
                AppearanceMode.SYSTEM -> null
                AppearanceMode.LIGHT -> false
                AppearanceMode.DARK -> true
            }
        }

    /** Palettes offered in the picker for the active workspace (lunarrails-gated). */
    val availableThemes: List<ThemePalette>
        get() = ThemePalettes.all.filter {
            // lunarrails-gated, keyed off the active workspace's slug
            !it.lunarRailsOnly || activeWorkspaceSlug == "lunarrails"
        }
}
