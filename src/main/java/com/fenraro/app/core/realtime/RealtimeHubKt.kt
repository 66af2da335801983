@file:JvmName("RealtimeHubKt")

package com.fenraro.app.core.realtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Filters events by type; a type ending in "." matches as a prefix, e.g. `"lobby."`. */
fun Flow<SocketEvent>.ofType(vararg types: String): Flow<SocketEvent> =
    object : Flow<SocketEvent> {
        // Each collection starts a fresh collection of the upstream, wrapped in the type filter.
        override suspend fun collect(collector: FlowCollector<SocketEvent>) {
            this@ofType.collect(OfTypeFilter<SocketEvent>(collector, types))
        }
    }
