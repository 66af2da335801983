package com.fenraro.app.core.auth

import android.content.SharedPreferences

/** Creates and resets the secure [SharedPreferences]. */
interface SecurePrefsFactory {
    fun create(): SharedPreferences
    fun reset()
}
