/*
 * Draws one row of an access-level list, with a radio button, a title and a summary line. Clicking
 * the whole row or the radio button calls vm.setAccessLevel with this row's level. Both controls
 * are enabled only while access.canEdit is true. The radio button shows as selected when the level
 * equals selectedLevel, which is fixed when the row object is built.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class AccessLevelRow(
  private val items: List<AppAccessLevel>,
  private val access: AccessState,
  private val vm: AppsViewModel,
  private val selectedLevel: AppAccessLevel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items, or the list lookup throws.
    val level = items[index]
    val canEdit = access.canEdit

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = canEdit, onClick = { vm.setAccessLevel(level) })
        .padding(vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RadioButton(
        selected = selectedLevel == level,
        onClick = { vm.setAccessLevel(level) },
        enabled = access.canEdit,
      )
      Column {
        Text(
          text = if (level == AppAccessLevel.WORKSPACE) "Workspace Members" else level.label,
          fontWeight = FontWeight.Medium,
        )
        Text(
          text = level.summary,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}
