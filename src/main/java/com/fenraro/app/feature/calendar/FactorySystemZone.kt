/*
 * A function object returning the system default zone, read anew on each call.
 */
package com.fenraro.app.feature.calendar

import java.time.ZoneId

internal object FactorySystemZone : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
