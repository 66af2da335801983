/*
 * Wraps joinCalendarMeeting as a suspend function value, binding the view model, event, context
 * and the environment's container and workspace id at construction.
 */
package com.fenraro.app.feature.sidebar

import android.content.Context
import com.fenraro.app.feature.calendar.CalendarEvent
import com.fenraro.app.feature.calendar.CalendarViewModel
import com.fenraro.app.feature.calendar.joinCalendarMeeting
import com.fenraro.app.feature.calendar.openInBrowser
import kotlinx.coroutines.CoroutineScope

/**
 * 캘린더 이벤트의 미팅에 참가한다. 대화는 [SidebarEnv.open]으로, URL 은 브라우저로 연다.
 * 참가에 성공하면 이벤트 상세를 닫는다.
 */
internal class JoinEventMeeting(
    private val calendarViewModel: CalendarViewModel,
    private val event: CalendarEvent,
    private val env: SidebarEnv,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sessions and URLs come back through the two callbacks, so this class chooses where each
        // one opens.
        val joined = joinCalendarMeeting(
            viewModel = calendarViewModel,
            event = event,
            container = env.container,
            workspaceId = env.workspace.id,
            onSessionCreated = { ref: ConversationRef ->
                env.open(ref)
            },
            onOpenUrl = { url: String ->
                openInBrowser(context, url)
            },
        )
        // Only a true result closes the detail; on failure the event stays shown.
        if (joined) {
            calendarViewModel.closeEvent()
        }
    }
}
