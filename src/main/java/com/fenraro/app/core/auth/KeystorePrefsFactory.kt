/*
 * Builds SharedPreferences encrypted under one fixed file name with an AES-256-GCM master key kept
 * in the Android Keystore, and can wipe both the file and that key, so the next create() starts
 * from an empty store.
 */
package com.fenraro.app.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

class KeystorePrefsFactory(private val context: Context) : SecurePrefsFactory {

    override fun create(): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun reset() {
        // Drop the ciphertext file and the Keystore master key together so a rebuild
        // starts clean.
        context.deleteSharedPreferences(PREFS_NAME)
        // Any Keystore failure here is swallowed, so the file deletion above still stands.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                // Removes the master key under its default alias; the next create() builds a fresh
                // key under that alias.
                deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            }
        }
    }

    private companion object {
        const val PREFS_NAME = "nzero_session"
    }
}
