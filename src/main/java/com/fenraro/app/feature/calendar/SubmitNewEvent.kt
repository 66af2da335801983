/*
 * Bundles a new-event form's times, attendee list, view model, field states and close callback
 * into a no-argument callback. Each invoke hands all of them unchanged to submit.
 */
package com.fenraro.app.feature.calendar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDateTime

/**
 * startDt and endDt are immutable values fixed at construction, so changed times need a new
 * instance, while the held states reflect later edits.
 */
internal class SubmitNewEvent(
    private val startDt: LocalDateTime,
    private val endDt: LocalDateTime,
    private val attendees: SnapshotStateList<String>,
    private val vm: CalendarViewModel,
    private val titleState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val allDayState: MutableState<Boolean>,
    private val locationState: MutableState<String>,
    private val localErrorState: MutableState<String?>,
    private val onClose: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        submit(
            startDt = startDt,
            endDt = endDt,
            attendees = attendees,
            vm = vm,
            titleState = titleState,
            descriptionState = descriptionState,
            allDayState = allDayState,
            locationState = locationState,
            localErrorState = localErrorState,
            onClose = onClose,
        )
    }
}
