/*
 * Screen-share strip tap callback that puts the stage into focus mode on the tapped participant
 * through focus().
 */
package com.fenraro.app.feature.huddle

import androidx.compose.runtime.MutableState

internal class FocusFromScreenShareStrip(
    private val focusId: MutableState<String?>,
    private val mode: MutableState<HuddleLayoutState.Mode>,
) : (String) -> Unit {

    override fun invoke(id: String) {
        focus(focusId, mode, id)
    }

}
