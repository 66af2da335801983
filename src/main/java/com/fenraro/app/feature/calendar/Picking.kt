/*
 * Names which start or end date or time is being picked.
 */
package com.fenraro.app.feature.calendar

internal enum class Picking { START_DATE, START_TIME, END_DATE, END_TIME }
