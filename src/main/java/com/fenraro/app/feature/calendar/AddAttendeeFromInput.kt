/*
 * Wraps the attendee list, input text state and error state in a no-argument callback, so they can
 * be passed wherever a () -> Unit is expected.
 */
package com.fenraro.app.feature.calendar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AddAttendeeFromInput(
    private val attendees: SnapshotStateList<String>,
    private val attendeeInputState: MutableState<String>,
    private val localErrorState: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Passes the held objects themselves, so any change addAttendee makes reaches whoever else
        // holds them.
        addAttendee(
            attendees = attendees,
            attendeeInputState = attendeeInputState,
            localErrorState = localErrorState,
        )
    }
}
