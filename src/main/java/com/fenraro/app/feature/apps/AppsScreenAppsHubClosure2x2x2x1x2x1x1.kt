package com.fenraro.app.feature.apps

/** Bound reference to [AppsViewModel.setSearch]. */
internal class AppsScreenAppsHubClosure2x2x2x1x2x1x1(private val receiver: Any) : (String) -> Unit {
    /**
     * The receiver must be an AppsViewModel, or the cast throws.
     */
    override fun invoke(query: String) = (receiver as AppsViewModel).setSearch(query)
}
