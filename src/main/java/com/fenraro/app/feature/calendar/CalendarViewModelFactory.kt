/*
 * Supplies CalendarViewModel instances to ViewModelProvider, passing on the API client and both
 * supplier functions unchanged.
 */
package com.fenraro.app.feature.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.network.ApiClient
import java.time.ZoneId

/** Builds a [CalendarViewModel], leaving its remaining parameters at their defaults. */
class CalendarViewModelFactory internal constructor(
    private val api: ApiClient,
    private val serverBaseUrl: () -> String,
    private val zone: () -> ZoneId,
) : ViewModelProvider.Factory {
    /**
     * A CalendarViewModel is built whatever modelClass is asked for, and the cast to T is
     * unchecked because T is erased.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CalendarViewModel(api, serverBaseUrl, zone) as T
}
