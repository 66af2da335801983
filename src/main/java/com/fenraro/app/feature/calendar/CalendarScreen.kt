package com.fenraro.app.feature.calendar

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.fenraro.app.feature.registry.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The calendar area in the workspace shell: [CalendarContent] with meeting joins and the event sheet. */
@Composable
fun CalendarScreen(vm: CalendarViewModel, context: FeatureContext, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val androidContext = LocalContext.current
    val onJoin = JoinEvent(vm, scope, context, androidContext)
    CalendarContent(vm, onBack, onJoin) { event ->
        CalendarEventDetailSheet(
            event = event,
            zone = vm.zoneId,
            onDismiss = vm::closeEvent,
            onJoin = onJoin,
            onClose = vm::closeEvent,
            joining = state.isJoiningMeeting,
            error = state.meetingError,
        )
    }
}

/** Joins [event]'s meeting (a huddle in its conversation, or the link in the browser), closing the sheet when joined. */
internal fun calendarScreenJoin(
    vm: CalendarViewModel,
    scope: CoroutineScope,
    featureContext: FeatureContext,
    androidContext: Context,
    event: CalendarEvent,
) {
    scope.launch {
        val joined = joinCalendarMeeting(
            viewModel = vm,
            event = event,
            container = featureContext.container,
            workspaceId = featureContext.workspace.id,
            onSessionCreated = featureContext.openConversation,
            onOpenUrl = { openInBrowser(androidContext, it) },
        )
        if (joined) vm.closeEvent()
    }
}
