package com.fenraro.app.feature.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/** The Google Calendar area, in the workspace menu for members (not guests). */
object CalendarFeature : FeatureArea {
    override val id = "calendar"
    override val title = "Calendar"
    override val glyph = "▤"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 20

    override fun isAvailable(context: FeatureContext) = !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onClose: () -> Unit) {
        // Keyed by user, so another account never sees this one's calendar.
        val vm: CalendarViewModel = viewModel(
            key = "calendar-${context.user.id}",
            factory = CalendarViewModel.factory(
                api = context.container.apiClient,
                serverBaseUrl = remember(context) { { context.container.serverConfig.baseUrl } },
                zone = remember(context) { { context.container.currentUserTimeZone(context.user) } },
            ),
        )
        CalendarScreen(vm, context, onClose)
    }
}
