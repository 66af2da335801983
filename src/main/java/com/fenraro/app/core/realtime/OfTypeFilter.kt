package com.fenraro.app.core.realtime

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only events whose type matches one of [types] (trailing "." = prefix), else drops them. */
internal class OfTypeFilter<T>(
    private val downstream: FlowCollector<SocketEvent>,
    private val types: Array<out String>,
) : FlowCollector<SocketEvent> {
    /**
     * With no types given, any() is false and every event is dropped.
     */
    override suspend fun emit(value: SocketEvent) {
        val hit =
            types.any { t -> if (t.endsWith(".")) value.type.startsWith(t) else value.type == t }
        if (hit) downstream.emit(value)
    }
}
