package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.NotificationSettingsUpdate
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Persists a notification-mode change and returns the failure message, or null on success.
 * Rolls the optimistic value back to [previous] when the save fails.
 */
internal class SaveNotifyMode(
    private val mode: NotifyMode,
    private val model: ChannelListViewModel,
    private val channelId: String,
    private val previous: NotifyMode?,
) : suspend (CoroutineScope) -> String? {
    /**
     * The scope is unused. Each tap returns its own outcome, even after a later tap supersedes it.
     */
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Starts as the generic message so any throw other than ApiException still rolls back in
        // finally while propagating; only a completed send clears it.
        var failure: String? = "Couldn't save the notification setting."
        try {
            // Encoding runs inside try, so an encoding failure also rolls back with the generic
            // message.
            val body = nzeroJson.encodeToJsonElement(
                NotificationSettingsUpdate.serializer(),
                NotificationSettingsUpdate(mode),
            )
            // Success means send returned without throwing; its result is ignored.
            model.api.send("PUT", "/channels/$channelId/notification-settings/", body)
            failure = null
            // Because failure is null here, finally bumps the sequence without rolling back.
            return null
        } catch (e: ApiException) {
            failure = e.userMessage
            // The same message is kept in failure, so finally still rolls back after an API error.
            return failure
        } finally {
            // Only the tap whose mode is still the recorded pending one finishes the change;
            // a superseded tap leaves the override for its successor.
            if (model.pendingNotify.remove(channelId, mode)) {
                if (failure != null) {
                    // Restores the value from before this tap; a null previous means no
                    // per-channel override existed, so the key is dropped.
                    model._state.update {
                        it.copy(
                            notifyByChannel =
                                if (previous == null) it.notifyByChannel - channelId else it.notifyByChannel + (channelId to previous),
                        )
                    }
                }
                // Bumps the sequence even on failure so readers of notifyChangedAt see this
                // channel settled after the last finished tap.
                model.notifyChangedAt[channelId] = model.notifySeq.incrementAndGet()
            }
        }
    }
}
