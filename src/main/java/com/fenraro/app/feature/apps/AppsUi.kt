/*
 * Helpers for showing apps: a monogram tile, and a status label whose dot and text share one color
 * from appStatusColor, so both stay in step when a status color changes.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenraro.app.ui.theme.NzeroColors

/** Rounded-square letter monogram on a soft primary tint; drawn at half alpha when [highlighted]. */
@Composable
fun LetterTile(letter: String, size: Dp = 44.dp, highlighted: Boolean = false) {
    val p = MaterialTheme.colorScheme.primary
    // Highlighting halves both the letter here and the tile background below, so the whole tile
    // fades together.
    val c = if (highlighted) p.copy(alpha = 0.5f) else p
    // Corner radius is a quarter of the side, so 11 dp at the default 44 dp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4))
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = if (highlighted) 0.5f else 1f)),
        contentAlignment = Alignment.Center,
    ) {
        // Font size is 0.42 of the side's dp value, so about 18.5 sp at 44 dp.
        Text(letter, color = c, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/** Status→theme color. */
@Composable
fun appStatusColor(status: AppStatus): Color = when (status) {
    // With no else branch, a new AppStatus value will not compile until it is given a color here.
    AppStatus.RUNNING -> NzeroColors.ok
    AppStatus.STOPPED -> NzeroColors.warn
    AppStatus.ERRORED -> NzeroColors.danger
    // Both in-progress states share one color.
    AppStatus.PENDING, AppStatus.PULLING -> NzeroColors.link
    AppStatus.DESTROYED, AppStatus.UNKNOWN -> NzeroColors.faint
}

/** Status dot+word, colored by [appStatusColor]. */
@Composable
fun StatusDotLabel(status: AppStatus) {
    // Read once so the dot and the word below use the same color.
    val c = appStatusColor(status)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(c))
        Text(status.label, color = c, style = MaterialTheme.typography.labelSmall)
    }
}
