package com.fenraro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Status colours, theme-aware.
 *
 * Each token reads the *active* [ThemeScheme] via [LocalThemeScheme] so it
 * follows the selected palette. When no scheme is provided (e.g. outside
 * [NzeroTheme], such as in Compose previews) the tokens fall back to fixed
 * colours or to Material colour-scheme roles resolved from the ambient
 * [MaterialTheme].
 */
object NzeroColors {
    /**
     * Outside a palette this green stays the same in light and dark mode, because it is a fixed
     * colour rather than a Material role.
     */
    val ok: Color @Composable get() = LocalThemeScheme.current?.ok ?: Color(0xFF1F8A5B)
    /**
     * The amber fallback is fixed too, so it does not adapt to the ambient light or dark mode.
     */
    val warn: Color @Composable get() = LocalThemeScheme.current?.warn ?: Color(0xFFB97A0E)
    /**
     * The fallbacks from here down read MaterialTheme roles, so they follow whichever colour
     * scheme wraps the caller.
     */
    val danger: Color @Composable get() = LocalThemeScheme.current?.danger ?: MaterialTheme.colorScheme.error
    val muted: Color @Composable get() = LocalThemeScheme.current?.muted ?: MaterialTheme.colorScheme.onSurfaceVariant
    val faint: Color @Composable get() = LocalThemeScheme.current?.faint ?: MaterialTheme.colorScheme.outline
    val link: Color @Composable get() = LocalThemeScheme.current?.link ?: MaterialTheme.colorScheme.primary
}
