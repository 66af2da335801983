package com.fenraro.app.core.config

/** Minimal string key/value persistence used by [ServerConfig]. */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
