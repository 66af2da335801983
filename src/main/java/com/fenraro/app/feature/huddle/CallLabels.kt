package com.fenraro.app.feature.huddle

import com.fenraro.app.core.text.sanitizeDisplayLabel

/**
 * Call-UI text: labels for DM-family and channel calls, the pre-join
 * prompt, the in-call title and the disconnect notice.
 */
object CallLabels {
    /** Label for a 1:1 DM call. */
    const val DIRECT_MESSAGE = "Direct message"

    /** Label for a group DM call. */
    const val GROUP_MESSAGE = "Group message"

    /** Fallback when a call has no usable name. */
    const val CHANNEL = "Channel"

    /** DM-family channel type for a group call. */
    const val GROUP_DM_TYPE = "group_dm"

    /** DM-family channel type for a 1:1 call. */
    const val DM_TYPE = "dm"

    /**
     * Label for a DM-family call: one of the two fixed
     * [DIRECT_MESSAGE]/[GROUP_MESSAGE] strings.
     */
    fun forDm(isGroup: Boolean): String = if (isGroup) GROUP_MESSAGE else DIRECT_MESSAGE

    /**
     * Label for a regular channel call: the sanitized [name] with a leading
     * `#`, or [CHANNEL] when nothing usable remains.
     */
    fun forChannel(name: String?): String =
        sanitizeDisplayLabel(name).let { if (it.isEmpty()) CHANNEL else "#$it" }

    /** True when [label] is one of the two DM-family strings [forDm] produces. */
    fun isDmLabel(label: String?): Boolean = label == DIRECT_MESSAGE || label == GROUP_MESSAGE

    /**
     * Title for an in-call label. A false isDirect gets the `#name` form, true keeps DM labels or
     * a sanitized name, and null never adds `#`, since the call may be a DM. Example: "general"
     * with false gives "#general", with null gives "general".
     */
    fun forCallTitle(label: String?, isDirect: Boolean?): String {
        val trimmed = label?.trim().orEmpty()
        return when (isDirect) {
            // The exact [CHANNEL] fallback is kept as-is so it never becomes "#Channel".
            false ->
                // A regular channel.
                if (trimmed == CHANNEL) CHANNEL else forChannel(trimmed)
            true ->
                // A DM: a DM-family label reads as-is; any other name is
                // sanitized, falling back to [DIRECT_MESSAGE] when empty.
                when {
                    // Checked before sanitizing so the canonical DM strings survive unchanged.
                    isDmLabel(trimmed) -> trimmed
                    else -> sanitizeDisplayLabel(trimmed).ifEmpty { DIRECT_MESSAGE }
                }
            null ->
                // isDirect unknown: a DM label passes through rather than
                // getting a "#" prefix.
                if (isDmLabel(trimmed)) trimmed else sanitizeDisplayLabel(trimmed)
        }
    }

    /**
     * Maps server-provided call fields to a display label: a DM-family
     * channel type gives [DIRECT_MESSAGE]/[GROUP_MESSAGE]; any other known
     * type gives the `#name` [forChannel] produces.
     */
    fun fromServer(
        label: String?,
        channelType: String?,
        isGroup: Boolean?,
    ): String {
        // Trimmed here so the equality checks against [CHANNEL] and [GROUP_MESSAGE] match padded
        // server labels.
        val fallbackLabel = label?.trim().orEmpty()
        return when (isDirectType(channelType)) {
            // Any one group signal is enough: the flag, a "group_dm" type, or a label already
            // reading [GROUP_MESSAGE]. A padded or uppercase "GROUP_DM" type counts as direct but
            // fails the exact type comparison.
            true ->
                forDm(isGroup = isGroup == true || channelType == GROUP_DM_TYPE || fallbackLabel == GROUP_MESSAGE)
            // A known regular channel.
            false -> if (fallbackLabel == CHANNEL) CHANNEL else forChannel(fallbackLabel)
            // Type unknown: a canonical DM label reads as-is; anything else
            // is sanitized.
            null -> if (isDmLabel(fallbackLabel)) fallbackLabel else sanitizeDisplayLabel(fallbackLabel)
        }
    }

    /**
     * The pre-join prompt's question. Regular channels use huddle wording;
     * DMs use call wording, naming the other side when a name is known.
     */
    fun startPrompt(
        label: String?,
        isDirect: Boolean,
        active: Boolean,
    ): String {
        // Normalizes the label first, so the DM checks below see the canonical strings rather than
        // raw input.
        val target = forCallTitle(label, isDirect)
        return when {
            !isDirect && active -> "Join the huddle in $target?"
            !isDirect -> "Start a huddle in $target?"
            // A DM-family label names no person, so the wording avoids "with Direct message".
            isDmLabel(target) && active -> "Join the call in this conversation?"
            isDmLabel(target) -> "Start a call in this conversation?"
            active -> "Join the call with $target?"
            else -> "Start a call with $target?"
        }
    }

    /**
     * The in-call banner title. Regular huddles use huddle wording; DMs use
     * call wording.
     */
    fun ongoingTitle(
        label: String?,
        isDirect: Boolean?,
    ): String {
        val raw = label.orEmpty()
        // A blank label or the bare fallback gives no useful name, so the plain title is used.
        if (raw.isBlank() || raw == CHANNEL) return "Huddle"
        return when {
            isDirect == false -> "Huddle in $raw"
            // Checked before isDirect == true so a canonical DM label never reads "Call with
            // Direct message".
            isDmLabel(raw) -> "Call · $raw"
            isDirect == true -> "Call with $raw"
            else -> "Huddle · $raw"
        }
    }

    /**
     * Whether this channel type is a direct-message family type ("dm" or
     * "group_dm", ignoring case and surrounding whitespace); null when the
     * type is missing or empty.
     */
    fun isDirectType(channelType: String?): Boolean? =
        when (channelType?.trim()?.lowercase()) {
            // A missing or blank type means "unknown", not "channel"; callers treat null as a
            // third case.
            null -> null
            "" -> null
            DM_TYPE, GROUP_DM_TYPE -> true
            else -> false
        }

    /** The disconnect banner's text. Regular huddles use huddle wording;
     * DMs use call wording. */
    fun disconnectNotice(
        label: String?,
        isDirect: Boolean?,
    ): String {
        val raw = label.orEmpty()
        // DM-family labels name no person either, so they get the generic notice too.
        if (raw.isBlank() || raw == CHANNEL || isDmLabel(raw)) return "Your huddle was disconnected."
        return when (isDirect) {
            false -> "The huddle in $raw was disconnected."
            true -> "Your call with $raw was disconnected."
            null -> "Your huddle was disconnected."
        }
    }
}
