package com.fenraro.app.feature.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fenraro.app.ui.SectionLabel

/**
 * Composable lambdas held as singletons, so each use passes the same instance instead of
 * allocating a new lambda on every recomposition.
 */
internal object ComposableSingletons {
  internal val yourAppsHeader: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Your apps")
  }

  internal val availableHeader: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Available")
  }

  /**
   * Fills the grid row width so the centered text sits in the middle of the row, with 32dp above
   * and below.
   */
  internal val noMatchesMessage: @Composable LazyGridItemScope.() -> Unit = {
    Text("No apps match your search",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center)
  }

  internal val manageButtonContent: @Composable RowScope.() -> Unit = {
    Text("Manage")
  }

  /**
   * Takes no receiver scope, unlike the grid items above.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search apps...")
  }
}
