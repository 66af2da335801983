/*
 * Passes the chosen search filters on to the view model's setFilters.
 */
package com.fenraro.app.feature.chat.search

internal class SetSearchFilters(private val viewModel: SearchViewModel) : (SearchFilters) -> Unit {
    override fun invoke(filters: SearchFilters): Unit = viewModel.setFilters(filters)
}
