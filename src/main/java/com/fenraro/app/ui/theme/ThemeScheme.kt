package com.fenraro.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One mode of a palette: every colour token the app paints with. The palettes in [ThemePalettes]
 * pass them in this order.
 */
data class ThemeScheme(
    // text and lines
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val line: Color,
    // accent
    val accent: Color,
    val accentHover: Color,
    val accentText: Color,
    val accentSoft: Color,
    val link: Color,
    // surfaces
    val paper: Color,
    val surface: Color,
    val surfaceSunken: Color,
    val surfaceHover: Color,
    val inputBackground: Color,
    val inputBorder: Color,
    // status
    val ok: Color,
    val warn: Color,
    val danger: Color,
    val overlay: Color,
    // chips
    val chip: Color,
    val chipText: Color,
    val chipBorder: Color,
    // navigation (rail and sidebar)
    val rail: Color,
    val sidebar: Color,
    val sidebarBorder: Color,
    val sidebarText: Color,
    val sidebarHover: Color,
    val sidebarAccent: Color,
    val sidebarBadge: Color,
    val sidebarActive: Color,
    val sidebarTextStrong: Color,
    val sidebarTextMuted: Color,
    val sidebarFaint: Color,
    val sidebarSunken: Color,
    val sidebarSelected: Color,
    val sidebarAccentText: Color,
    // code blocks
    val code: Color,
    val codeText: Color,
    val codeBorder: Color,
)
