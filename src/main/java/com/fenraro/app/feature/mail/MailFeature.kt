package com.fenraro.app.feature.mail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement
import kotlinx.coroutines.flow.map

/**
 * The Mail module, shown in the workspace menu for signed-in users.
 */
object MailFeature : FeatureArea {
    override val id = "mail"
    override val title = "Mail"
    override val glyph = "✉"
    override val placement = Placement.WORKSPACE_MENU
    /**
     * Sort position within the workspace menu.
     */
    override val order = 25

    // Unavailable in guest mode.
    override fun isAvailable(context: FeatureContext) = !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        val authRepository = context.container.authRepository
        // Current user id, or null once the session is no longer logged in.
        val userIdFlow = remember(authRepository) {
            authRepository.state.map { (it as? SessionState.LoggedIn)?.user?.id }
        }
        // The key includes the user id, so a different signed-in user gets a fresh view model
        // instead of reusing the previous user's mail state.
        val vm: MailViewModel = viewModel(
            key = "mail-${context.user.id}",
            factory = MailViewModel.factory(
                context.container.apiClient,
                userIdFlow,
                context.user.id,
            ),
        )
        MailScreen(vm, context, onBack)
    }
}

/** The screen as the feature shows it; it needs nothing from [context] beyond the view model. */
@Composable
fun MailScreen(vm: MailViewModel, context: FeatureContext, onBack: () -> Unit) = MailScreen(vm, onBack)
