/*
 * Content-type function that returns null whatever argument it gets.
 */
package com.fenraro.app.feature.calendar

object NoWeekEventContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
