package com.fenraro.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Fallback Material 3 colour schemes, used when no palette scheme is
// active.
private val InkLight = lightColorScheme(
    primary = Color(0xFF1F1F24),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF5B5BD6),
    background = Color(0xFFF7F7F5),
    onBackground = Color(0xFF1F1F24),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1F1F24),
    surfaceVariant = Color(0xFFEDEDEA),
    onSurfaceVariant = Color(0xFF6B6B70),
    outline = Color(0xFFDADAD6),
)

/**
 * Without a palette, NzeroTheme picks between this and InkLight using darkTheme alone.
 */
private val InkDark = darkColorScheme(
    primary = Color(0xFFF2F2F0),
    onPrimary = Color(0xFF141416),
    secondary = Color(0xFF8E8EF0),
    background = Color(0xFF141416),
    onBackground = Color(0xFFF2F2F0),
    surface = Color(0xFF1C1C1F),
    onSurface = Color(0xFFF2F2F0),
    surfaceVariant = Color(0xFF26262A),
    onSurfaceVariant = Color(0xFF9A9AA0),
    outline = Color(0xFF34343A),
)

/**
 * The active palette scheme, exposed for the status helpers under
 * [NzeroColors]. Null in Compose contexts that aren't wrapped in
 * [NzeroTheme] (e.g. previews) or when no palette is given.
 */
val LocalThemeScheme = staticCompositionLocalOf<ThemeScheme?> { null }

/**
 * Applies the given palette + mode. When no palette scheme is available
 * the fallback [InkDark]/[InkLight] scheme is used, driven off [darkTheme]
 * alone.
 */
@Composable
fun NzeroTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    palette: ThemePalette? = null,
    content: @Composable () -> Unit,
) {
    // A null palette gives a null scheme, which makes NzeroTheme fall back to InkDark or InkLight
    // and gives status tokens their NzeroColors fallbacks.
    val scheme = palette?.scheme(darkTheme)
    // A single-lane palette dictates its own mode regardless of the
    // system setting; a two-lane one honours the preference.
    val dark = when {
        // Without a palette, the system or caller preference decides the mode.
        palette == null -> darkTheme
        // This is checked before supportsDark, so a palette that sets neither flag also resolves
        // to dark.
        !palette.supportsLight -> true
        // Only a palette that supports both modes reaches this branch and follows darkTheme.
        palette.supportsDark -> darkTheme
        // light-only: always light.
        else -> false
    }
    // The scheme is provided outside MaterialTheme so that content sees both the palette and the
    // derived Material roles. Because the local is static, changing the value recomposes the whole
    // subtree.
    CompositionLocalProvider(LocalThemeScheme provides scheme) {
        // toColorScheme builds errorContainer as a 14% blend from surface toward danger. For
        // example, a channel at 255 on surface and 0 on danger ends near 219.
        MaterialTheme(
            colorScheme = scheme?.toColorScheme(dark) ?: if (darkTheme) InkDark else InkLight,
            content = content,
        )
    }
}

/**
 * Maps the palette tokens onto Material roles so ambient M3 components
 * (buttons, surfaces, bottom bar) follow the theme.
 */
fun ThemeScheme.toColorScheme(dark: Boolean): ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent,
        onPrimary = accentText,
        primaryContainer = accentSoft,
        onPrimaryContainer = ink,
        inversePrimary = accentSoft,
        secondary = link,
        onSecondary = accentText,
        secondaryContainer = surfaceSunken,
        onSecondaryContainer = ink,
        tertiary = accentHover,
        onTertiary = accentText,
        tertiaryContainer = accentSoft,
        onTertiaryContainer = ink,
        background = paper,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        surfaceVariant = surfaceSunken,
        onSurfaceVariant = muted,
        surfaceTint = Color.Transparent,
        inverseSurface = ink,
        inverseOnSurface = paper,
        error = danger,
        onError = paper,
        errorContainer = lerp(surface, danger, 0.14f),
        onErrorContainer = danger,
        outline = inputBorder,
        outlineVariant = line,
        scrim = overlay,
        surfaceBright = surface,
        surfaceContainer = surfaceSunken,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = surfaceHover,
        surfaceContainerLow = surfaceSunken,
        surfaceContainerLowest = surface,
        surfaceDim = paper,
    )
