package com.fenraro.app.feature.huddle

import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.text.sanitizeDisplayLabel

/**
 * How this client labels a call's conversation: [title] is the sidebar's name for it, [isDirect]
 * marks a DM and [isGroup] a group DM.
 */
data class LocalCallTarget(
    val title: String,
    val isDirect: Boolean,
    val isGroup: Boolean = false,
) {
    /** Where the call happens, as a roster row says it: the channel's name, or the kind of DM. */
    val where: String get() = if (isDirect) CallLabels.forDm(isGroup) else title
}

/**
 * Channels are searched before DMs, so an id present in both resolves to the channel; null when
 * neither matches.
 */
fun localCallTarget(
    channelId: String,
    channels: List<Channel>,
    dms: List<DMChannel>,
    currentUserId: String?,
): LocalCallTarget? = channels.find { it.id == channelId }
    ?.let { LocalCallTarget(CallLabels.forChannel(it.name), isDirect = false) }
    ?: dms.find { it.id == channelId }?.let { dmCallTarget(it, currentUserId) }

/**
 * Both the group check and the title depend on currentUserId, which may be null.
 */
internal fun dmCallTarget(
    dm: DMChannel,
    currentUserId: String?,
): LocalCallTarget {
    val group = dm.isGroup(currentUserId)
    // A title that sanitizes to empty falls back to the generic DM or group label, so the call
    // never shows a blank name.
    val title = sanitizeDisplayLabel(dm.title(currentUserId)).ifEmpty { CallLabels.forDm(group) }
    return LocalCallTarget(title, isDirect = true, isGroup = group)
}

/**
 * Only the title of localCallTarget; null when the id matches neither a channel nor a DM.
 */
internal fun localCallLabel(
    channelId: String,
    channels: List<Channel>,
    dms: List<DMChannel>,
    currentUserId: String?,
): String? = localCallTarget(channelId, channels, dms, currentUserId)?.title
