/*
 * Composes one clickable tile of the call's participant strip at a fixed 110 by 80 dp. Clicking it
 * passes that participant's id to onFocus, and the click carries an accessibility label naming the
 * participant. The tile's drawing is left to ParticipantTile, which gets the shared HuddleManager.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class StripTile(
    private val items: List<CallParticipant>,
    private val manager: HuddleManager,
    private val onFocus: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val participant = items[index]
        val tileModifier = Modifier
            .width(110.dp)
            .height(80.dp)
        val stripLabel = "Focus on ${participant.name}"
        // Remembered per onFocus and participant, so the click lambda stays the same object across
        // recompositions.
        val onClick = remember(onFocus, participant) { { onFocus(participant.id) } }
        ParticipantTile(
            participant = participant,
            manager = manager,
            modifier = tileModifier.clickable(onClickLabel = stripLabel, onClick = onClick),
            focusable = true,
        )
    }

}
