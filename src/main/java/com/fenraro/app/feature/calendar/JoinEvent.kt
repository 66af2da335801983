/*
 * Event callback that forwards each event to calendarScreenJoin with the view model, scope and
 * contexts fixed at construction.
 */
package com.fenraro.app.feature.calendar

import android.content.Context

import com.fenraro.app.feature.registry.FeatureContext

import kotlinx.coroutines.CoroutineScope

internal class JoinEvent(
    private val vm: CalendarViewModel,
    private val scope: CoroutineScope,
    private val featureContext: FeatureContext,
    private val androidContext: Context,
) : (CalendarEvent) -> Unit {
    override fun invoke(event: CalendarEvent) {
        // Only the event changes between calls.
        calendarScreenJoin(vm, scope, featureContext, androidContext, event)
    }
}
