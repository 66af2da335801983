/*
 * Compares columns by position; equal positions return zero, keeping their relative order.
 */
package com.fenraro.app.feature.board

/** 열을 `position` 오름차순으로 정렬한다. */
class EventColumnPositionOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BoardColumn).position, (b as BoardColumn).position)
}
