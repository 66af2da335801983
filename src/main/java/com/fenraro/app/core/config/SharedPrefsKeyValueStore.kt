/*
 * Stores strings in an app-private SharedPreferences file opened through the application context;
 * a null value removes the key rather than storing null.
 */
package com.fenraro.app.core.config

import android.content.Context
import android.content.SharedPreferences

/** [KeyValueStore] backed by Android [SharedPreferences] (survives process death). */
class SharedPrefsKeyValueStore(context: Context, name: String = "nzero_prefs") : KeyValueStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // apply() updates memory at once and writes to disk in the background, so a following
        // getString already sees the change.
        editor.apply()
    }
}
