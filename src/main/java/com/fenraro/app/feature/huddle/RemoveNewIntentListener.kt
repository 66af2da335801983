package com.fenraro.app.feature.huddle

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.util.Consumer

/** Unregisters the activity's new-intent listener when the effect is disposed. */
class RemoveNewIntentListener(
    private val activity: ComponentActivity,
    private val listener: Consumer<Intent>,
) : DisposableEffectResult {
    /**
     * Pairs with the listener registration so the activity keeps no stale listener after the
     * composable leaves composition.
     */
    override fun dispose() {
        // The listener must be the same object that was added, or the registered one stays in
        // place.
        activity.removeOnNewIntentListener(listener)
    }
}
