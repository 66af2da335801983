package com.fenraro.app.feature.huddle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Provides the Activity's HuddlePipController to composables; null when none
// is provided.
val LocalHuddlePip: ProvidableCompositionLocal<HuddlePipController?> = staticCompositionLocalOf { null }

// Whether the activity is currently shown in Picture-in-Picture.
@Composable
fun isInHuddlePip(): Boolean {
    // Without a provided controller, composables always see "not in PiP".
    val controller = LocalHuddlePip.current ?: return false
    // Collection follows the composable's lifecycle, so updates stop while it is below STARTED.
    val inPip by controller.inPip.collectAsStateWithLifecycle()
    return inPip
}
