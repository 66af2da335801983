package com.fenraro.app.feature.calendar

/** Default item key: always null. */
object NoUpcomingEventContentType: Function1<Any?, Any?> {
    /**
     * A null key makes the lazy list fall back to keying items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
