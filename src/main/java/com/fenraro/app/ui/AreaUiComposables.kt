/*
 * Keeps reusable composable lambdas as fields of one object, so screens pass the same instances
 * for empty row, column and plain slots, a back arrow and a Cancel label.
 */
package com.fenraro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable lambdas shared by the area screens. */
@Suppress(
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
)
internal object AreaUiComposables {
  val noActions: @Composable RowScope.() -> Unit = {}

  val emptyContent: @Composable () -> Unit = {}

  /**
   * Styled with the current theme's titleLarge typography.
   */
  val backArrow: @Composable () -> Unit = {
    Text(
        "←",
        style = MaterialTheme.typography.titleLarge,
    )
  }

  val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
}
