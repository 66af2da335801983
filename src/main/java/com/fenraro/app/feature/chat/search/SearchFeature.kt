package com.fenraro.app.feature.chat.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.chat.ChatSocket
import com.fenraro.app.feature.chat.ChatViewModel
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/**
 * Search — a workspace-wide message search. Selecting a result opens that conversation and scrolls
 * to the matched message.
 */
object SearchFeature : FeatureArea {
  override val id = "search"
  override val title = "Search"
  override val glyph = "🔍"
  override val placement = Placement.WORKSPACE_MENU
  /**
   * Sorts this entry among other WORKSPACE_MENU features.
   */
  override val order = 10

  /**
   * Guests never see search in the workspace menu.
   */
  override fun isAvailable(context: FeatureContext): Boolean = !context.isGuest

  @Composable
  override fun Content(context: FeatureContext, onBack: () -> Unit) {
    // Keying by user id gives each account its own search state instead of reusing another
    // account's model.
    val model = viewModel<SearchViewModel>(
      key = "search-${context.user.id}",
      factory = SearchViewModel.factory(context.container.apiClient),
    )
    // Reach the shared ChatViewModel, keyed by account, so a result can run a cross-channel jump:
    // open the conversation and scroll to the hit.
    val chatModel = viewModel<ChatViewModel>(
      key = "chat-${context.user.id}",
      factory = ChatViewModel.factory(
        context.container.apiClient,
        context.container.diskCache,
        context.container.socket as ChatSocket,
        currentUserId = remember(context) { { context.user.id } },
        accountScope = remember(context) { { context.container.accountScope(context.user.id) } },
      ),
    )
    // Remembered per chatModel so the screen gets a stable callback; a result only records the
    // pending jump on the chat model.
    val onJumpToResult = remember(chatModel) { { messageId: String -> chatModel.pendingJump = messageId } }
    SearchScreen(model, context, onJumpToResult, onBack)
  }
}
