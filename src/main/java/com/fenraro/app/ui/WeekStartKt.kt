@file:JvmName("WeekStartKt")

package com.fenraro.app.ui

import android.content.res.Configuration
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration

/**
 * A [DatePicker] whose week columns start on Monday ([WeekStart.FIRST_DAY]).
 *
 * The picker's week layout follows the configuration locale, so the composition's
 * [LocalConfiguration] is overridden with a Monday-first locale
 * ([WeekStart.mondayFirstLocale]). When the locale already starts on Monday it is
 * passed through unchanged.
 */
@Composable
internal fun MondayFirstDatePicker(
    state: DatePickerState,
    modifier: Modifier = Modifier,
) {
  val configuration = LocalConfiguration.current
  // Keyed on configuration so the copy is rebuilt only when the platform configuration changes.
  val mondayConfiguration =
      remember(configuration) {
        // Copies the configuration so the shared instance from LocalConfiguration is never
        // mutated.
        Configuration(configuration).apply {
          // Only the primary locale is considered; setLocale replaces the whole list with this one
          // entry.
          setLocale(
              WeekStart.mondayFirstLocale(
                  configuration.locales[0],
              ),
          )
        }
      }
  // Only the picker sees the overridden configuration; surrounding content keeps the user's
  // locale.
  CompositionLocalProvider(
      LocalConfiguration provides mondayConfiguration,
  ) {
    DatePicker(
        state = state,
        modifier = modifier,
    )
  }
}
