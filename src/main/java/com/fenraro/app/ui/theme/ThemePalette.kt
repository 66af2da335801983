package com.fenraro.app.ui.theme

/**
 * A full theme: a name plus a light scheme and/or a dark scheme.
 *
 * Every palette carries the same [ThemeScheme] token vocabulary; only values
 * differ.
 */
data class ThemePalette(
    val id: String,
    val name: String,
    val description: String,
    val lunarRailsOnly: Boolean,
    val light: ThemeScheme?,
    val dark: ThemeScheme?,
) {
    /**
     * A palette may carry one scheme or both, so either flag alone can be false. Callers should
     * check these flags before offering a light or dark toggle.
     */
    val supportsLight: Boolean get() = light != null
    val supportsDark: Boolean get() = dark != null

    /**
     * Resolve the scheme for the requested mode. A single-mode theme ignores
     * the flag; a dual-mode theme honours it.
     */
    fun scheme(dark: Boolean): ThemeScheme =
        if (dark) this.dark ?: light!! else light ?: this.dark!!
}
