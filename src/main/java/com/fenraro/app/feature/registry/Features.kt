package com.fenraro.app.feature.registry

import com.fenraro.app.feature.apps.AppsFeature
import com.fenraro.app.feature.board.BoardFeature
import com.fenraro.app.feature.calendar.CalendarFeature
import com.fenraro.app.feature.chat.search.SearchFeature
import com.fenraro.app.feature.connectors.ConnectorsFeature
import com.fenraro.app.feature.huddle.MeetingsFeature
import com.fenraro.app.feature.later.LaterFeature
import com.fenraro.app.feature.mail.MailFeature
import com.fenraro.app.feature.routines.RoutinesFeature
import com.fenraro.app.feature.studio.StudioFeature
import com.fenraro.app.feature.thread.ThreadsFeature

/// The app's feature areas, in registration order. Ordering here is not
/// presentation order — [FeatureRegistry.all] sorts by placement, then each
/// feature's [FeatureArea.order], then title — so keep this list
/// alphabetical.
val registeredFeatures: List<FeatureArea> = listOf(
    AppsFeature,
    BoardFeature,
    CalendarFeature,
    ConnectorsFeature,
    LaterFeature,
    MailFeature,
    MeetingsFeature,
    RoutinesFeature,
    SearchFeature,
    StudioFeature,
    ThreadsFeature,
)
