/*
 * Orders Email values by received time, oldest first.
 */
package com.fenraro.app.feature.mail

import java.time.Instant

class EmailReceivedOrder<T : Any?> : kotlin.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // A missing receive time becomes Instant.MIN, so such emails sort before dated ones; both
        // arguments must be Email.
        val ad = (a as Email).receivedInstant ?: Instant.MIN
        val bd = (b as Email).receivedInstant ?: Instant.MIN
        return compareValues(ad, bd)
    }
}
