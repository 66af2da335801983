package com.fenraro.app.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The new-event form: title, all-day switch, start and end (date and, unless all-day, time),
 * location, description and guests. "Create" saves it and closes the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateEventScreen(vm: CalendarViewModel, onClose: () -> Unit, date: LocalDate = vm.currentDay()) {
    // Read for the saving flag, which disables Create, and for the view-model error shown in the
    // dialog below.
    val state by vm.state.collectAsState()
    val titleState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val allDayState = remember { mutableStateOf(false) }
    val locationState = remember { mutableStateOf("") }
    val localErrorState = remember { mutableStateOf<String?>(null) }
    val attendeeInputState = remember { mutableStateOf("") }
    // A snapshot list, so adding or removing a guest recomposes the list; the same instance goes
    // to both click handlers.
    val attendees = remember { mutableStateListOf<String>() }
    // A new event starts at the next full hour and lasts an hour.
    val defaultStart = remember { date.atTime(LocalTime.now(vm.zoneId).withMinute(0).withSecond(0).withNano(0)).plusHours(1) }
    // The remember calls have no key, so a later change of date does not move these fields. For
    // example, at 22:40 the start is 23:00 and the end is 00:00 on the next day.
    var startDate by remember { mutableStateOf(defaultStart.toLocalDate()) }
    var startTime by remember { mutableStateOf(defaultStart.toLocalTime()) }
    var endDate by remember { mutableStateOf(defaultStart.plusHours(1).toLocalDate()) }
    var endTime by remember { mutableStateOf(defaultStart.plusHours(1).toLocalTime()) }
    var picking by remember { mutableStateOf<Picking?>(null) }
    // Rebuilt on every recomposition from the four picked fields. SubmitNewEvent is rebuilt with
    // them, so Create always sees the latest pick.
    val startDt = LocalDateTime.of(startDate, startTime)
    val endDt = LocalDateTime.of(endDate, endTime)
    val dateFmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    val timeFmt = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    // Create is disabled while a save is in progress, so a second tap cannot start a second save.
    Scaffold(
        topBar = {
            TopAppBar(
                title = CreateEventScreenComposables.newEventTitle,
                navigationIcon = { IconButton(onClick = onClose, content = CreateEventScreenComposables.closeIcon) },
                actions = {
                    TextButton(
                        onClick = SubmitNewEvent(
                            startDt, endDt, attendees, vm, titleState, descriptionState, allDayState, locationState,
                            localErrorState, onClose,
                        ),
                        enabled = !state.saving,
                        content = CreateEventScreenComposables.createLabel,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it },
                label = CreateEventScreenComposables.titleFieldLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("All day", Modifier.weight(1f))
                Switch(checked = allDayState.value, onCheckedChange = { allDayState.value = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Starts", Modifier.weight(1f))
                TextButton(onClick = { picking = Picking.START_DATE }) { Text(dateFmt.format(startDate)) }
                // The all-day switch only hides the time buttons. startTime and endTime are kept
                // and still go into the event, so switching back restores them.
                if (!allDayState.value) TextButton(onClick = { picking = Picking.START_TIME }) { Text(timeFmt.format(startTime)) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ends", Modifier.weight(1f))
                TextButton(onClick = { picking = Picking.END_DATE }) { Text(dateFmt.format(endDate)) }
                if (!allDayState.value) TextButton(onClick = { picking = Picking.END_TIME }) { Text(timeFmt.format(endTime)) }
            }
            OutlinedTextField(
                value = locationState.value,
                onValueChange = { locationState.value = it },
                label = CreateEventScreenComposables.locationFieldLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = descriptionState.value,
                onValueChange = { descriptionState.value = it },
                label = CreateEventScreenComposables.descriptionFieldLabel,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            Text("Guests", style = MaterialTheme.typography.titleSmall)
            // addAttendee never stores two addresses that differ only in case, so remove(email)
            // drops exactly the tapped row.
            attendees.forEach { email ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(email, Modifier.weight(1f))
                    TextButton(onClick = { attendees.remove(email) }, content = CreateEventScreenComposables.removeAttendeeLabel)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = attendeeInputState.value,
                    onValueChange = { attendeeInputState.value = it },
                    label = CreateEventScreenComposables.attendeeFieldLabel,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // An unsized Spacer with 4.dp padding on every side takes 8.dp, which is the gap
                // between the field and the button.
                Spacer(Modifier.padding(4.dp))
                // The input is cleared only when the address is accepted or is a repeat. A
                // rejected address stays for editing.
                TextButton(
                    onClick = AddAttendeeFromInput(attendees, attendeeInputState, localErrorState),
                    content = CreateEventScreenComposables.addAttendeeLabel,
                )
            }
        }
    }

    // Only one picker is shown at a time. Each branch leaves composition when picking is null, so
    // its picker state starts fresh on the next opening.
    when (val p = picking) {
        Picking.START_DATE, Picking.END_DATE -> {
            val initial = if (p == Picking.START_DATE) startDate else endDate
            // The date picker counts in UTC milliseconds.
            val pickerState = rememberDatePickerState(initial.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
            // Confirming with no date selected leaves both dates unchanged but still closes the
            // dialog.
            DatePickerDialog(
                onDismissRequest = { picking = null },
                confirmButton = {
                    TextButton(onClick = {
                        pickerState.selectedDateMillis?.let { ms ->
                            val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                            // endDate must be shifted before startDate is overwritten, because the
                            // shift reads the old start. For example, with a start on the 3rd and
                            // an end on the 5th, a new start on the 10th gives an end on the 12th.
                            if (p == Picking.START_DATE) {
                                // Moving the start keeps the event's length in days.
                                endDate = endDate.plusDays(d.toEpochDay() - startDate.toEpochDay())
                                startDate = d
                            } else {
                                // Moving only the end date never touches the start. No ordering
                                // between them is enforced here.
                                endDate = d
                            }
                        }
                        picking = null
                    }, content = CreateEventScreenComposables.dateOkLabel)
                },
                dismissButton = { TextButton(onClick = { picking = null }, content = CreateEventScreenComposables.dateCancelLabel) },
            ) { DatePicker(pickerState) }
        }
        Picking.START_TIME, Picking.END_TIME -> {
            // Unlike a change of start date, a new start time does not move the end time.
            val initial = if (p == Picking.START_TIME) startTime else endTime
            val pickerState = rememberTimePickerState(initial.hour, initial.minute)
            AlertDialog(
                onDismissRequest = { picking = null },
                confirmButton = {
                    TextButton(onClick = {
                        val t = LocalTime.of(pickerState.hour, pickerState.minute)
                        if (p == Picking.START_TIME) startTime = t else endTime = t
                        picking = null
                    }, content = CreateEventScreenComposables.timeOkLabel)
                },
                dismissButton = { TextButton(onClick = { picking = null }, content = CreateEventScreenComposables.timeCancelLabel) },
                text = { TimePicker(pickerState) },
            )
        }
        null -> Unit
    }

    // A refused form or a failed save.
    val error = localErrorState.value ?: state.error
    // Dismissing the dialog clears both the local error and the view-model error.
    if (error != null) {
        AlertDialog(
            onDismissRequest = { localErrorState.value = null; vm.clearError() },
            confirmButton = {
                TextButton(
                    onClick = { localErrorState.value = null; vm.clearError() },
                    content = CreateEventScreenComposables.errorOkLabel,
                )
            },
            title = CreateEventScreenComposables.errorTitle,
            text = { Text(error) },
        )
    }
}

/** Checks the form as the view model would, then saves it and closes the form on success. */
internal fun submit(
    startDt: LocalDateTime,
    endDt: LocalDateTime,
    attendees: SnapshotStateList<String>,
    vm: CalendarViewModel,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    allDayState: MutableState<Boolean>,
    locationState: MutableState<String>,
    localErrorState: MutableState<String?>,
    onClose: () -> Unit,
) {
    // Text fields are read from their state holders at call time. The guests are copied into a
    // plain list.
    val event = NewCalendarEvent(
        title = titleState.value,
        description = descriptionState.value,
        allDay = allDayState.value,
        start = startDt,
        end = endDt,
        location = locationState.value,
        attendeeEmails = attendees.toList(),
    )
    // A refused form launches nothing and stays open, showing the message in the error dialog.
    CalendarViewModel.validate(event)?.let {
        localErrorState.value = it
        return
    }
    // The form closes only when createEvent reports success. Otherwise it stays open with
    // everything entered.
    vm.launch { if (createEvent(event)) onClose() }
}

/** Adds the typed address to the guests when it looks like an email; a repeat is dropped. */
internal fun addAttendee(
    attendees: SnapshotStateList<String>,
    attendeeInputState: MutableState<String>,
    localErrorState: MutableState<String?>,
) {
    // Surrounding spaces are trimmed before the check and before storing.
    val email = attendeeInputState.value.trim()
    // Empty or all-space input is ignored without an error.
    if (email.isEmpty()) return
    if (!CalendarViewModel.isValidEmail(email)) {
        localErrorState.value = "Please enter a valid email address"
        return
    }
    if (attendees.none { it.equals(email, ignoreCase = true) }) attendees.add(email)
    attendeeInputState.value = ""
}
