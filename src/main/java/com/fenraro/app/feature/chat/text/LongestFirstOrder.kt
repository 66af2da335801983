/*
 * Sorts values by descending length; non-String elements fail the cast.
 */
package com.fenraro.app.feature.chat.text

/** Orders strings longest first. */
class LongestFirstOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as String).length, (a as String).length)
}
