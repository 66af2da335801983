/*
 * Draws one gallery grid cell. It takes the participant at the grid index and shows a
 * ParticipantTile of the given height that calls onFocus with that participant's id when clicked.
 * The index must fall within items, which the grid ensures by using the same list's size as its
 * count. The click lambda is remembered per onFocus and participant, so a recomposition keeps the
 * same lambda until one of them changes.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class GalleryCell(
    private val items: List<CallParticipant>,
    private val manager: HuddleManager,
    private val height: Dp,
    private val onFocus: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val participant = items[index]
        val heightModifier = Modifier.height(height)
        val cellLabel = "Focus on ${participant.name}"
        val onClick = remember(onFocus, participant) { { onFocus(participant.id) } }
        ParticipantTile(
            participant = participant,
            manager = manager,
            modifier = heightModifier.clickable(onClickLabel = cellLabel, onClick = onClick),
        )
    }

}
