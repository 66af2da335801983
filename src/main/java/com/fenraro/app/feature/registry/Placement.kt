package com.fenraro.app.feature.registry

/**
 * Declaration order is the primary sort key in FeatureRegistry.all, so reordering constants
 * reorders the menus.
 */
enum class Placement {
    /// Workspace menu.
    WORKSPACE_MENU,

    /// Account menu.
    ACCOUNT_MENU,
}
