/*
 * Six fixed ThemePalette values are defined here as literal colour data, then gathered in `all`.
 * Each ThemeScheme takes 39 positional Color arguments, so a colour's role comes only from its
 * position in ThemeScheme's parameter list. Reordering or inserting a parameter there shifts every
 * palette at once, and since every argument is a Color, the compiler cannot catch two swapped
 * values. Ink, Atmosphere and Spotlight set both schemes with lunarRailsOnly false, while House,
 * Silver and Obsidian set one scheme, leave the other null and set lunarRailsOnly true, so
 * ThemePalette.scheme falls back to the scheme that exists. The three dual-mode palettes repeat
 * the same first 22 dark values and first 19 light values, and share their last three in each
 * mode, so changing a shared colour means editing every copy.
 */
package com.fenraro.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The NZero theme palettes. Scheme colours are passed in [ThemeScheme]'s
 * constructor order.
 */
object ThemePalettes {

    // ══════════════════════════════════════════════════════════════════════
    //  G E N E R A L   T H E M E S  —  every colour is a token
    // ══════════════════════════════════════════════════════════════════════

    /** Deep blue navigation with a bright workspace, in light and dark. */
    val ink = ThemePalette(
        id = "ink",
        name = "Ink",
        description = "Deep blue navigation. A clear, bright workspace.",
        lunarRailsOnly = false,
        dark = ThemeScheme(
            Color(0xFFE6ECF5), Color(0xFF9AA8BA), Color(0xFF6B7887), Color(0xFF253242),
            Color(0xFF4D8DFF), Color(0xFF6AA0FF), Color(0xFF0B1524), Color(0xFF16294A),
            Color(0xFF7FB0FF), Color(0xFF0F1722), Color(0xFF16202D), Color(0xFF1C2836),
            Color(0xFF1E2A3A), Color(0xFF121B27), Color(0xFF2A394C), Color(0xFF4CCB8A),
            Color(0xFFF0B35A), Color(0xFFFF6B6B), Color(0x80000000), Color(0xFF1E2A3A),
            Color(0xFF9AA8BA), Color(0xFF253242), Color(0xFF0B1420), Color(0xFF101A29),
            Color(0xFF1F2D3F), Color(0xFFC8D6E8), Color(0x10FFFFFF), Color(0xFF6DACFF),
            Color(0xFF6DACFF), Color(0xFF0B1A2E), Color(0xFFF0F5FF), Color(0xFFC0CFE0),
            Color(0xFF7F92AA), Color(0xFF182536), Color(0xFF1E3350), Color(0xFFFFFFFF),
            Color(0xFF0B1118), Color(0xFFD7DEE8), Color(0xFF22303F),
        ),
        light = ThemeScheme(
            Color(0xFF172334), Color(0xFF607083), Color(0xFF8A98AB), Color(0xFFDCE1E8),
            Color(0xFF0862F5), Color(0xFF075DDD), Color(0xFFFFFFFF), Color(0xFFEDF3FE),
            Color(0xFF0862F5), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF2F5F9),
            Color(0xFFF0F3F7), Color(0xFFFFFFFF), Color(0xFFDFE5F0), Color(0xFF1F8A5B),
            Color(0xFFB97A0E), Color(0xFFC03333), Color(0x4F1B2944), Color(0xFFF0F3F7),
            Color(0xFF5B6775), Color(0xFFE0E5EB), Color(0xFF1B2C43), Color(0xFF21354F),
            Color(0xFF34465E), Color(0xFFDBE7F6), Color(0x10FFFFFF), Color(0xFF6DACFF),
            Color(0xFF6DACFF), Color(0xFF142941), Color(0xFFF5F8FF), Color(0xFFD0DEEE),
            Color(0xFF97ACC7), Color(0xFF253951), Color(0xFF2C476B), Color(0xFFFFFFFF),
            Color(0xFF1E1E2E), Color(0xFFCDD6F4), Color(0xFF313244),
        ),
    )

    /** Flowing blue navigation over light, layered surfaces, in both modes. */
    val atmosphere = ThemePalette(
        id = "atmosphere",
        name = "Atmosphere",
        description = "Flowing blue navigation. Light, layered surfaces.",
        lunarRailsOnly = false,
        dark = ThemeScheme(
            Color(0xFFE6ECF5), Color(0xFF9AA8BA), Color(0xFF6B7887), Color(0xFF253242),
            Color(0xFF4D8DFF), Color(0xFF6AA0FF), Color(0xFF0B1524), Color(0xFF16294A),
            Color(0xFF7FB0FF), Color(0xFF0F1722), Color(0xFF16202D), Color(0xFF1C2836),
            Color(0xFF1E2A3A), Color(0xFF121B27), Color(0xFF2A394C), Color(0xFF4CCB8A),
            Color(0xFFF0B35A), Color(0xFFFF6B6B), Color(0x80000000), Color(0xFF1E2A3A),
            Color(0xFF9AA8BA), Color(0xFF253242), Color(0x26000000), Color(0x08FFFFFF),
            Color(0x1FFFFFFF), Color(0xFFDCECFF), Color(0x14FFFFFF), Color(0xFFA6EAFF),
            Color(0xFFFFFFFF), Color(0xFF075CCA), Color(0xFFFFFFFF), Color(0xFFE6F2FF),
            Color(0xFFA9CBE8), Color(0x1AFFFFFF), Color(0xE6FFFFFF), Color(0xFF09548E),
            Color(0xFF0B1118), Color(0xFFD7DEE8), Color(0xFF22303F),
        ),
        light = ThemeScheme(
            Color(0xFF172334), Color(0xFF607083), Color(0xFF8A98AB), Color(0xFFDCE1E8),
            Color(0xFF0862F5), Color(0xFF075DDD), Color(0xFFFFFFFF), Color(0xFFEDF3FE),
            Color(0xFF0862F5), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF2F5F9),
            Color(0xFFF0F3F7), Color(0xFFFFFFFF), Color(0xFFDFE5F0), Color(0xFF1F8A5B),
            Color(0xFFB97A0E), Color(0xFFC03333), Color(0x4F1B2944), Color(0xFFEEF4F8),
            Color(0xFF5B6775), Color(0xFFDCE5ED), Color(0x17003675), Color(0x06FFFFFF),
            Color(0x24FFFFFF), Color(0xFFE8F5FF), Color(0x15FFFFFF), Color(0xFFA6EAFF),
            Color(0xFFFFFFFF), Color(0xFF075CCA), Color(0xFFFFFFFF), Color(0xFFF0F8FF),
            Color(0xFFC4E6FB), Color(0x1CFFFFFF), Color(0xEDFFFFFF), Color(0xFF09548E),
            Color(0xFF1E1E2E), Color(0xFFCDD6F4), Color(0xFF313244),
        ),
    )

    /** Task-focused: light surfaces with focused blue accents, in both modes. */
    val spotlight = ThemePalette(
        id = "spotlight",
        name = "Spotlight",
        description = "Light surfaces. Focused blue accents.",
        lunarRailsOnly = false,
        dark = ThemeScheme(
            Color(0xFFE6ECF5), Color(0xFF9AA8BA), Color(0xFF6B7887), Color(0xFF253242),
            Color(0xFF4D8DFF), Color(0xFF6AA0FF), Color(0xFF0B1524), Color(0xFF16294A),
            Color(0xFF7FB0FF), Color(0xFF0F1722), Color(0xFF16202D), Color(0xFF1C2836),
            Color(0xFF1E2A3A), Color(0xFF121B27), Color(0xFF2A394C), Color(0xFF4CCB8A),
            Color(0xFFF0B35A), Color(0xFFFF6B6B), Color(0x80000000), Color(0xFF1E2A3A),
            Color(0xFF9AA8BA), Color(0xFF253242), Color(0xFF121A25), Color(0xFF151E2A),
            Color(0xFF243141), Color(0xFFAAB8CB), Color(0xFF1D2837), Color(0xFF7FB0FF),
            Color(0xFFDBE6F5), Color(0xFF14263F), Color(0xFFEEF3FA), Color(0xFFB8C6D8),
            Color(0xFF7F92AA), Color(0xFF1C2734), Color(0xFF223145), Color(0xFFDBE8FB),
            Color(0xFF0B1118), Color(0xFFD7DEE8), Color(0xFF22303F),
        ),
        light = ThemeScheme(
            Color(0xFF172334), Color(0xFF607083), Color(0xFF8A98AB), Color(0xFFDCE1E8),
            Color(0xFF0862F5), Color(0xFF075DDD), Color(0xFFFFFFFF), Color(0xFFEDF3FE),
            Color(0xFF0862F5), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF2F5F9),
            Color(0xFFF0F3F7), Color(0xFFFFFFFF), Color(0xFFDFE5F0), Color(0xFF1F8A5B),
            Color(0xFFB97A0E), Color(0xFFC03333), Color(0x4F1B2944), Color(0xFFF1F3F7),
            Color(0xFF5B6775), Color(0xFFDFE5EC), Color(0xFFF0F2F5), Color(0xFFF7F8FA),
            Color(0xFFDCE2EA), Color(0xFF526174), Color(0xFFE3E9F2), Color(0xFF0862F5),
            Color(0xFF203D62), Color(0xFFFFFFFF), Color(0xFF172A46), Color(0xFF52637A),
            Color(0xFF6B7D93), Color(0xFFEDF0F5), Color(0xFFE4EAF3), Color(0xFF1D436F),
            Color(0xFF1E1E2E), Color(0xFFCDD6F4), Color(0xFF313244),
        ),
    )

    // ══════════════════════════════════════════════════════════════════════
    //  L U N A R   R A I L S   T H E M E S  —  single-mode palettes
    // ══════════════════════════════════════════════════════════════════════

    /** Light-only: charcoal nav, bright workspace, orange actions. */
    val lrHouse = ThemePalette(
        id = "lr-house",
        name = "House",
        description = "Charcoal navigation. A bright workspace. Orange actions.",
        lunarRailsOnly = true,
        dark = null,
        light = ThemeScheme(
            Color(0xFF171717), Color(0xFF696969), Color(0xFF9A9A97), Color(0xFFE4E4E4),
            Color(0xFFCE6B05), Color(0xFFB85E02), Color(0xFFFFFFFF), Color(0xFFFFF3E3),
            Color(0xFFA95400), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF7F5F2),
            Color(0xFFFFF3E3), Color(0xFFFFFFFF), Color(0xFFE4E4E4), Color(0xFF238B4D),
            Color(0xFFB97A0E), Color(0xFFC03333), Color(0x551A1A1A), Color(0xFFFFF3E3),
            Color(0xFF696969), Color(0xFFE4E4E4), Color(0xFF101010), Color(0xFF202020),
            Color(0xFF383838), Color(0xFFEDEDED), Color(0x0DFFFFFF), Color(0xFFCE6B05),
            Color(0xFFF7931A), Color(0xFF17110A), Color(0xFFFFFFFF), Color(0xFFD4D4D4),
            Color(0xFF999999), Color(0x0DFFFFFF), Color(0xFF35312C), Color(0xFFFFB653),
            Color(0xFF1E1E2E), Color(0xFFCDD6F4), Color(0xFF313244),
        ),
    )

    /**
     * Silver is light-only, like House: dark is null, so supportsDark is false and scheme(true)
     * resolves through `this.dark ?: light!!` to this light scheme, giving a dark-mode caller
     * these light colours rather than an error. It repeats some of House's values, such as the
     * first and third entries and the last three, which also match the light schemes of the
     * general palettes, but it differs from House in most later positions. Compose reads these
     * literals as 0xAARRGGBB, so entries such as 0x06000000 are nearly transparent black and show
     * whatever is drawn beneath them.
     */
    val lrSilver = ThemePalette(
        id = "lr-silver",
        name = "Silver",
        description = "Light navigation. Black actions. Orange details.",
        lunarRailsOnly = true,
        dark = null,
        light = ThemeScheme(
            Color(0xFF171717), Color(0xFF696965), Color(0xFF9A9A97), Color(0xFFE3E3DF),
            Color(0xFFE8840C), Color(0xFFD2760A), Color(0xFFFFFFFF), Color(0xFFF3F1EC),
            Color(0xFF8D4A00), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF7F5F2),
            Color(0xFFF3F1EC), Color(0xFFFFFFFF), Color(0xFFE3E3DF), Color(0xFF238B4D),
            Color(0xFFB97A0E), Color(0xFFC03333), Color(0x551A1A1A), Color(0xFFF3F1EC),
            Color(0xFF696965), Color(0xFFE3E3DF), Color(0xFFE9E9E7), Color(0xFFF5F5F3),
            Color(0xFFD9D9D6), Color(0xFF4B4B48), Color(0x06000000), Color(0xFFE8840C),
            Color(0xFF202020), Color(0xFFFFFFFF), Color(0xFF171717), Color(0xFF51514E),
            Color(0xFF737370), Color(0x06000000), Color(0xFFE9E5DF), Color(0xFF191919),
            Color(0xFF1E1E2E), Color(0xFFCDD6F4), Color(0xFF313244),
        ),
    )

    /**
     * Obsidian is the only dark-only palette in this object: light is null and supportsLight is
     * false, so scheme(false) resolves through `light ?: this.dark!!` to this dark scheme. The
     * arguments are named, which is why light can be listed before dark with no effect on the
     * result. Against the general dark schemes it reuses only positions 17 to 19, and its last
     * three values differ from the trio those schemes share, so a change made to the shared dark
     * values does not carry over here.
     */
    val lrObsidian = ThemePalette(
        id = "lr-obsidian",
        name = "Obsidian",
        description = "Dark surfaces. Clear layers. Orange highlights.",
        lunarRailsOnly = true,
        light = null,
        dark = ThemeScheme(
            Color(0xFFF2F2F0), Color(0xFFABABAA), Color(0xFF7A7A78), Color(0xFF363636),
            Color(0xFFF7931A), Color(0xFFFFA53A), Color(0xFF15100B), Color(0xFF343029),
            Color(0xFFFFB457), Color(0xFF1B1B1B), Color(0xFF242424), Color(0xFF2B2B2B),
            Color(0xFF343029), Color(0xFF242424), Color(0xFF424242), Color(0xFF66D38B),
            Color(0xFFF0B35A), Color(0xFFFF6B6B), Color(0x80000000), Color(0xFF343029),
            Color(0xFFABABAA), Color(0xFF363636), Color(0xFF090909), Color(0xFF141414),
            Color(0xFF2C2C2C), Color(0xFFD9D9D9), Color(0x08FFFFFF), Color(0xFFF7931A),
            Color(0xFFF7931A), Color(0xFF191109), Color(0xFFF5F5F5), Color(0xFFC6C6C6),
            Color(0xFF929292), Color(0x08FFFFFF), Color(0xFF30271C), Color(0xFFFFB553),
            Color(0xFF101010), Color(0xFFE6E6E4), Color(0xFF2C2C2C),
        ),
    )

    /**
     * An object's properties are initialised in declaration order, so `all` must stay below the
     * six palettes; moved above them, it would read the vals before they are assigned and hold
     * nulls. The order is the three general palettes followed by the three Lunar Rails ones, and
     * all six ids are distinct. A new palette must be appended here as well, or it stays reachable
     * by name but is absent from this list. Filtering on lunarRailsOnly splits the list three and
     * three, and every entry has at least one non-null scheme, so scheme() on any of them returns
     * without reaching a failing null assertion.
     */
    val all = listOf(ink, atmosphere, spotlight, lrHouse, lrSilver, lrObsidian)
}
