package com.fenraro.app.feature.intents

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.MainActivity
import com.fenraro.app.app.NzeroApplication
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.ui.theme.NzeroTheme

/**
 * Minimal action surface: it renders ONE quick action parsed from the launch
 * intent, never a conversation.
 *
 * Deliberately NOT a MainActivity subclass: it only touches the theme
 * manager, the auth repository and the action set of the app container.
 */
class QuickActionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Reject touches while the window is obscured by another one.
        window.decorView.filterTouchesWhenObscured = true
        val container = (application as NzeroApplication).container
        // Only the three string extras "target", "text" and "status" are read; any other extra is
        // ignored, and a value that is missing or not a string arrives as null.
        val quickAction =
            try {
                val extras = intent?.extras
                QuickAction.parse(
                    action = intent?.action,
                    extras =
                        mapOf(
                            "target" to extras?.getString("target"),
                            "text" to extras?.getString("text"),
                            "status" to extras?.getString("status"),
                        ),
                )
            } catch (_: RuntimeException) {
                // Malformed extras or an unparseable action close the
                // activity like a missing action instead of crashing it.
                null
            }
        // A null result, whether parse returned it or threw, ends the activity before any content
        // or session state is touched.
        if (quickAction == null) {
            finish() // Not an action the contract understands.
            return
        }
        setContent {
            val themeState = container.themeManager.state.collectAsStateWithLifecycle()
            val sessionState = container.authRepository.state.collectAsStateWithLifecycle()
            LaunchedEffect(Unit) {
                // Restores the session only while the state is still Loading, so an already
                // resolved login or logout is never restored again; the key Unit runs this once
                // per composition of setContent.
                if (container.authRepository.state.value is SessionState.Loading) {
                    container.authRepository.restoreSession()
                }
            }
            NzeroTheme(
                darkTheme = themeState.value.forcedDark ?: isSystemInDarkTheme(),
                palette = themeState.value.palette,
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    when (val s = sessionState.value) {
                        // Draws nothing until the session resolves, so the action screen never
                        // shows for a user who turns out to be logged out.
                        SessionState.Loading -> Box {}
                        SessionState.LoggedOut ->
                            SignedOut(
                                quickAction.kind,
                                onOpenApp = ::openApp,
                                onCancel = ::finish,
                            )
                        is SessionState.LoggedIn -> {
                            // Keyed by the logged-in user + the exact action
                            // (kind, status, target, text): the same action
                            // for the same user reuses the view model, while
                            // a different user or action gets a fresh one.
                            val userId = s.user.id
                            // Only the hash codes of target and text enter the key, so the raw
                            // strings never appear in it; two different strings with the same hash
                            // share one view model. A null target or text contributes 0.
                            val quickActionKey =
                                "quick-$userId-${quickAction.kind}-" +
                                    "${quickAction.status}-${quickAction.target?.hashCode() ?: 0}-" +
                                    (quickAction.text?.hashCode() ?: 0)
                            val model: QuickActionViewModel =
                                viewModel(
                                    key = quickActionKey,
                                    factory =
                                        QuickActionViewModel.factory(
                                            actions = container.actions,
                                            request = quickAction,
                                            currentUserId = { s.user.id },
                                        ),
                                )
                            // Keyed by the model, so start runs once for each view model instance,
                            // and runs again when the key changes and yields a fresh model.
                            LaunchedEffect(model) { model.start() }
                            QuickActionScreen(
                                model = model,
                                onClose = ::finish,
                                onOpenApp = { channelId ->
                                    startActivity(
                                        DeepLinks.openConversationIntent(
                                            Intent(this@QuickActionActivity, MainActivity::class.java),
                                            channelId = channelId,
                                            messageId = null,
                                        ),
                                    )
                                    finish()
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only calls through, so a later intent does not replace the action that was parsed in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * The new task flag starts the main app in its own task rather than on top of this activity,
     * which finishes right after.
     */
    private fun openApp() {
        // Hands off to the main app, e.g. to sign in.
        startActivity(
            Intent(this@QuickActionActivity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

}
