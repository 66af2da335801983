/*
 * Forwards each query to setSearch, and a receiver that is not an AppsViewModel throws
 * ClassCastException.
 */
package com.fenraro.app.feature.apps

/** Bound reference to [AppsViewModel.setSearch]. */
internal class SetAppSearch(private val receiver: Any) : (String) -> Unit {
    override fun invoke(query: String) = (receiver as AppsViewModel).setSearch(query)
}
