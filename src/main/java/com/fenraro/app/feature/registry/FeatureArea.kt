package com.fenraro.app.feature.registry

import androidx.compose.runtime.Composable

/// A self-contained feature area (Apps, Board, Calendar, Connectors, Later,
/// Mail, Meetings, Routines, Search, Studio, Threads) that the workspace
/// shell embeds. Its screen, its menu entry and its visibility rule live
/// behind this contract. Features register once in
/// [Features.kt][registeredFeatures].
interface FeatureArea {
    /// Registry identifier for the feature. Unique within the registry
    /// and kebab-case.
    val id: String

    /**
     * Menu label, and the last sort key in FeatureRegistry.all: entries with equal placement and
     * order are listed by a case-sensitive title comparison, so an uppercase initial sorts before
     * any lowercase one.
     */
    val title: String

    /// Single-character monogram shown for the feature's menu entry.
    val glyph: String

    /// Which menu the entry appears in (see [Placement]).
    val placement: Placement

    /// Sort order within the entry's placement group. Ties fall back to
    /// title.
    val order: Int
        get() = 100

    /// Whether the entry is offered to `context`. Defaults to always;
    /// override to gate on capabilities.
    fun isAvailable(context: FeatureContext): Boolean = true

    /// The feature's root screen. [onClose] closes the surface.
    @Composable
    fun Content(context: FeatureContext, onClose: () -> Unit)
}
