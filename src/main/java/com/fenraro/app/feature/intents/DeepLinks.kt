package com.fenraro.app.feature.intents

import android.content.Intent
import android.net.Uri
import com.fenraro.app.feature.board.BoardLink

/**
 * In-app links (`n0://`) and the intents that open a conversation.
 *
 * - `n0://channel/{channelId}` and `n0://channel/{channelId}/message/{messageId}` open a
 *   conversation; `n0://board/…` and `n0://task/…` open a board ([BoardLink]).
 * - [openConversationIntent] (shortcuts, quick actions, notifications) carries such a link.
 * - A notification's intent also carries this install's nonce; only with the right nonce may an
 *   intent ask for more than a link can (joining a huddle call). An intent that carries a nonce
 *   which does not match is ignored altogether.
 */
object DeepLinks {
    const val SCHEME = "n0"
    const val EXTRA_NONCE = "com.fenraro.app.extra.NONCE"
    const val EXTRA_HUDDLE_CALL = "com.fenraro.app.extra.HUDDLE_CALL"

    /** The route [intent] asks for, or null when it is not one (or fails the nonce check). */
    fun fromIntent(intent: Intent?, nonce: String): AppRoute? {
        val data = intent?.data ?: return null
        if (intent.action != Intent.ACTION_VIEW) return null
        val route = parse(data.toString()) ?: return null
        if (!intent.hasExtra(EXTRA_NONCE)) return route
        if (intent.getStringExtra(EXTRA_NONCE) != nonce) return null
        return if (route is AppRoute.Conversation && intent.getBooleanExtra(EXTRA_HUDDLE_CALL, false)) {
            route.copy(huddleCall = true)
        } else {
            route
        }
    }

    /** Parses an `n0://` link; null for anything else. */
    fun parse(uri: String): AppRoute? {
        val parsed = runCatching { Uri.parse(uri.trim()) }.getOrNull() ?: return null
        if (parsed.scheme != SCHEME) return null
        return when (parsed.host) {
            "channel" -> {
                val parts = parsed.pathSegments
                val channelId = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return null
                val messageId = if (parts.getOrNull(1) == "message") parts.getOrNull(2)?.takeIf { it.isNotBlank() } else null
                AppRoute.Conversation(channelId, messageId)
            }
            "board", "task" -> BoardLink.parse(uri.trim())?.let { AppRoute.Board(it) }
            else -> null
        }
    }

    /** [intent] made a VIEW of the conversation's link (and of [messageId] in it, when given). */
    fun openConversationIntent(intent: Intent, channelId: String, messageId: String?): Intent {
        val path = "$SCHEME://channel/${Uri.encode(channelId)}" + (messageId?.let { "/message/${Uri.encode(it)}" } ?: "")
        return intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(path))
    }
}
