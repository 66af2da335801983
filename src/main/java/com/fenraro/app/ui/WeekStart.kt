package com.fenraro.app.ui

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * The app's week convention: a week starts on [FIRST_DAY].
 * [MondayFirstDatePicker] gives the date picker a Monday-first locale.
 */
internal object WeekStart {
  /** The first day of a week everywhere in the app (ISO-8601). */
  val FIRST_DAY: DayOfWeek = DayOfWeek.MONDAY

  /** The [FIRST_DAY] on-or-before [date] — this week's anchor. */
  fun startOfWeek(date: LocalDate): LocalDate =
      date.with(TemporalAdjusters.previousOrSame(FIRST_DAY))

  /**
   * [base] if its week already starts on [FIRST_DAY], else a Monday-first variant
   * of it (the `fw-mon` BCP-47 keyword if that yields a Monday-first week, else
   * the same language with region 150, or English-UK if that can't be built).
   * Used to feed [MondayFirstDatePicker] a Monday-first week layout.
   */
  fun mondayFirstLocale(base: Locale): Locale {
    // Returning base unchanged keeps every regional format when no change is needed.
    if (startsOnMonday(base)) return base
    // If the platform understands `fw-mon` for this locale, use it —
    // that preserves most of the user's regional formats.
    val withMonday =
        runCatching {
              // The builder can throw for a malformed base; runCatching turns that into null.
              Locale.Builder().setLocale(base).setUnicodeLocaleKeyword("fw", "mon").build()
            }
            .getOrNull()
    // Platforms that ignore the fw keyword still build the locale, so the week start is checked
    // again.
    if (withMonday != null && startsOnMonday(withMonday)) return withMonday
    // Otherwise keep the user's language and swap to a Monday-first region (UN
    // M49 code 150: Europe).
    return runCatching { Locale.Builder().setLanguage(base.language).setRegion("150").build() }
        .getOrDefault(Locale.UK)
  }

  /**
   * WeekFields reads the locale's region data, e.g. US gives SUNDAY and so fails this check.
   */
  private fun startsOnMonday(locale: Locale): Boolean =
      WeekFields.of(locale).firstDayOfWeek == FIRST_DAY
}
