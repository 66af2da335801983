/*
 * Request body that sets a conversation's mute flag and notification setting, built directly or
 * from a NotifyMode.
 */
package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingsUpdate(
    @SerialName("is_muted") val isMuted: Boolean,
    @SerialName("notify_settings") val notifySettings: String,
) {
    /**
     * Only MUTED sets isMuted to true, and notifySettings takes the mode's wire string, so MUTED
     * sends "none".
     */
    constructor(mode: NotifyMode) : this(isMuted = mode == NotifyMode.MUTED, notifySettings = mode.wire)
}
