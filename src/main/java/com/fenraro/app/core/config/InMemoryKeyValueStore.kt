package com.fenraro.app.core.config

import java.util.concurrent.ConcurrentHashMap

/** Map-backed [KeyValueStore] that keeps its values in memory only. */
class InMemoryKeyValueStore : KeyValueStore {
    private val map = ConcurrentHashMap<String, String>()
    override fun getString(key: String): String? = map[key]
    override fun putString(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
}
