package com.fenraro.app.feature.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Firebase Cloud Messaging provider.
 *
 * Built at runtime, not via google-services.json: [FirebaseConfig] supplies the
 * project values and `FirebaseOptions.Builder` constructs the [FirebaseApp]
 * programmatically when no app exists yet.
 *
 * Any failure while setting up Firebase is caught and logged, and the provider
 * then reports itself unavailable.
 */
class FcmPushProvider(
    context: Context,
    config: FirebaseConfig = FirebaseConfig.fromBuildConfig(),
) : PushProvider {

    override val platform = "android"

    /**
     * The Firebase instance, or null when the config is incomplete or setup
     * failed. Null means "push unavailable".
     */
    private val messaging: FirebaseMessaging? = if (config.isComplete) {
        runCatching {
            // Reuses any FirebaseApp already registered in this process, so the config values
            // below only apply when this provider creates the first one.
            val app = FirebaseApp.getApps(context).firstOrNull()
                ?: FirebaseApp.initializeApp(
                    context.applicationContext,
                    FirebaseOptions.Builder()
                        .setProjectId(config.projectId)
                        .setApplicationId(config.appId)
                        .setApiKey(config.apiKey)
                        .setGcmSenderId(config.senderId)
                        .build(),
                )
            // Every exception thrown while building or fetching the instance lands in runCatching,
            // so construction itself never throws.
            app.get(FirebaseMessaging::class.java)
        }.onFailure {
            // Only the exception class name is logged, never its message.
            Log.w(TAG, "Firebase init failed: ${it::class.java.simpleName}")
        }.getOrNull()
    } else {
        null
    }

    /**
     * Fixed at construction; a failed init stays unavailable for the life of this provider.
     */
    override val isAvailable: Boolean get() = messaging != null

    override suspend fun fetchToken(): String? {
        val fm = messaging ?: return null
        // The listener resumes exactly once, with null on failure or a blank token, so callers
        // never see an empty string.
        return suspendCancellableCoroutine { cont ->
            fm.token.addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result?.takeIf { it.isNotBlank() } else null)
            }
        }
    }

    /**
     * Completes whether or not the deletion succeeded; failures are not reported to the caller.
     */
    override suspend fun deleteToken() {
        val fm = messaging ?: return
        suspendCancellableCoroutine<Unit> { cont ->
            fm.deleteToken().addOnCompleteListener { cont.resume(Unit) }
        }
    }

    private companion object {
        const val TAG = "Push"
    }
}
