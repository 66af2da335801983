/*
 * Supplies the device's default time zone, read afresh on every invocation.
 */
package com.fenraro.app.feature.calendar

import java.time.ZoneId

internal object SystemZone : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
