package com.fenraro.app.feature.push

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.fenraro.app.core.config.KeyValueStore

/**
 * After sign-in: asks for the notification permission once per account (Android 13+), then
 * registers the push token; when nothing is to be asked it registers at once.
 */
@Composable
fun NotificationPermissionEffect(userId: String, push: PushController, prefs: KeyValueStore) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { push.refreshRegistration() }
    LaunchedEffect(userId) {
        val key = "push.permissionAsked.$userId"
        if (Build.VERSION.SDK_INT >= 33 && !push.presenter.canPost() && prefs.getString(key) == null) {
            prefs.putString(key, "1")
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            push.refreshRegistration()
        }
    }
}
